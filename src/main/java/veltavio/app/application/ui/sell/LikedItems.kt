/*
 * Shows liked products for the stored token. onCreate wires the toolbar, the RecyclerView with
 * LikeAdapter over ProductData, and the shimmer, then calls load_data. load_data sends an
 * authorized Volley GET. Its success listener appends parsed rows to ProductData, toggles the
 * list, empty view and shimmer, then notifies the adapter. Its error listener only stops the
 * shimmer and shows a toast. refreshMyData empties the list before reloading, because load_data
 * only appends.
 */
package veltavio.app.application.ui.sell

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.AuthFailureError
import com.android.volley.NoConnectionError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.toolbox.JsonArrayRequest
import com.facebook.shimmer.ShimmerFrameLayout
import veltavio.app.application.R
import veltavio.app.application.adapters.LikeAdapter
import veltavio.app.application.datamodels.Product
import veltavio.app.application.network.VolleyController
import veltavio.app.application.providers.SharedPreferenceHelper
import org.json.JSONArray
import org.json.JSONException

/**
 * Lists liked products fetched from liked_items_url. The shimmer runs from onCreate until a
 * response or an error arrives.
 */
class LikedItems:AppCompatActivity(){
    private lateinit var no_data: LinearLayout
    private var recyclerView: RecyclerView? = null
    private lateinit var product_adapter: LikeAdapter
    /**
     * The same object is given to LikeAdapter in onCreate and is never reassigned. It is only
     * changed in place: appended by load_data and emptied by refreshMyData.
     */
    private var ProductData: MutableList<Product> = mutableListOf()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_liked_items)
        val toolbar=findViewById<Toolbar>(R.id.my_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        no_data =findViewById(R.id.no_data)
        recyclerView =findViewById(R.id.recyclerview)
        product_adapter = LikeAdapter(this, ProductData)
        recyclerView?.adapter = product_adapter
        val layoutManager = LinearLayoutManager(this@LikedItems)
        recyclerView!!.layoutManager = layoutManager

        // load_data is called last, so every view field the listeners dereference with !! is
        // already assigned.
        mShimmerViewContainer = findViewById(R.id.shimmer_view_container)
        mShimmerViewContainer!!.startShimmerAnimation()
        load_data() }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed();
        return true;
    }

    private var mShimmerViewContainer: ShimmerFrameLayout? = null
    /**
     * Expects a JSON array whose first object holds a "product" array. Each product needs "id",
     * "price", "name", "location" and an "images" array whose first entry has "image".
     */
    fun load_data() {
        val request = object :
                JsonArrayRequest(
                        Method.GET,
                        getString(R.string.liked_items_url), JSONArray(),                Response.Listener { response ->
                    try {
                        // Only element 0 is read. An empty response array throws JSONException
                        // here, so the catch branch runs with no rows added.
                        val liked = response.getJSONObject(0)
                        val likedProducts = liked.getJSONArray("product")
                        var index = 0
                        // One row is built per product. For example, three products give index 0,
                        // 1 and 2, which adds three rows.
                        while (index < likedProducts.length()) {
                            val product = Product()
                            val productJson = likedProducts.getJSONObject(index)
                            val images = productJson.getJSONArray("images")
                            // Only the first image becomes product.url. A product with no images
                            // throws here, which ends the loop. Rows added before it stay, and
                            // later products are skipped.
                            val firstImage = images.getJSONObject(0)


                            // get(...).toString() turns a numeric or string JSON value into text.
                            // A missing key throws JSONException.
                            product.id = productJson["id"].toString()
                            product.price = productJson["price"].toString()
                            product.item_name = productJson.getString("name")
                            product.url=firstImage.getString("image")
                            product.location = productJson["location"].toString()
                            ProductData.add(product)
                            index++
                        }
                        // Zero products shows the empty view in place of the list. In both
                        // branches the shimmer is stopped and hidden.
                        if (ProductData.isEmpty()) {
                            recyclerView!!.visibility = View.GONE
                            no_data.visibility = View.VISIBLE
                            mShimmerViewContainer!!.stopShimmerAnimation()
                            mShimmerViewContainer!!.visibility = View.GONE
                        } else {
                            recyclerView!!.visibility = View.VISIBLE
                            no_data.visibility = View.GONE
                            mShimmerViewContainer!!.stopShimmerAnimation()
                            mShimmerViewContainer!!.visibility = View.GONE
                        }
                        product_adapter.notifyDataSetChanged()
                    } catch (e: JSONException) {
                        if (ProductData.isEmpty()) {
                            recyclerView!!.visibility = View.GONE
                            no_data.visibility = View.VISIBLE
                            mShimmerViewContainer!!.stopShimmerAnimation()
                            mShimmerViewContainer!!.visibility = View.GONE
                        } else {
                            recyclerView!!.visibility = View.VISIBLE
                            no_data.visibility = View.GONE
                            mShimmerViewContainer!!.stopShimmerAnimation()
                            mShimmerViewContainer!!.visibility = View.GONE
                        }
                        product_adapter.notifyDataSetChanged()
                    }
                },
                        Response.ErrorListener { error ->
                            if (error is TimeoutError || error is NoConnectionError) {
                                Toast.makeText(this@LikedItems, "Check your internet connection", Toast.LENGTH_SHORT).show()
                                mShimmerViewContainer!!.stopShimmerAnimation()
                                mShimmerViewContainer!!.visibility = View.GONE
                            } else if (error is AuthFailureError) {
                                mShimmerViewContainer!!.stopShimmerAnimation()
                                mShimmerViewContainer!!.visibility = View.GONE
                                Toast.makeText(this@LikedItems, error.toString(), Toast.LENGTH_SHORT).show()
                            } else if (error is ServerError) {
                                mShimmerViewContainer!!.stopShimmerAnimation()
                                mShimmerViewContainer!!.visibility = View.GONE
                                Toast.makeText(this@LikedItems, error.toString(), Toast.LENGTH_SHORT).show()
                            } else if (error is NoConnectionError) {
                                mShimmerViewContainer!!.stopShimmerAnimation()
                                mShimmerViewContainer!!.visibility = View.GONE
                                Toast.makeText(this@LikedItems, "No internet connection", Toast.LENGTH_SHORT).show()
                            } else {
                                mShimmerViewContainer!!.stopShimmerAnimation()
                                mShimmerViewContainer!!.visibility = View.GONE
                                Toast.makeText(this@LikedItems, "Something went wrong", Toast.LENGTH_SHORT).show()     }
                        }){
            override fun getHeaders(): Map<String, String> {
                val params: HashMap<String, String> = HashMap()
                params.put("Content-Type","application/json")
                // The token is read from SharedPreferenceHelper each time Volley asks for headers,
                // and is sent as "Token " followed by its value.
                params["Authorization"] = "Token " + SharedPreferenceHelper.getInstance(applicationContext).getString("token")
                return params
            }

            override fun getPriority(): Request.Priority {
                return Request.Priority.NORMAL
            }
        }
        // Volley runs the request off the main thread and delivers the listeners later, so
        // onCreate returns before any rows exist.
        VolleyController.getInstance(this).addToRequestQueue(request)}

    /**
     * Without the clear, a reload would add every row a second time.
     */
    fun refreshMyData() {
        ProductData.clear()
        load_data()

    }
}
