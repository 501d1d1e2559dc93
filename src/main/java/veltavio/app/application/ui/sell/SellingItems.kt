/*
 * Shows items for sale, fetched from a web service, in a scrolling list with a shimmer placeholder
 * while the request runs. onCreate wires up the views, gives ProductData to the adapter, starts
 * the shimmer and then calls load_data. load_data sends an authenticated GET through the shared
 * Volley queue. On success it turns each JSON element into a Product, chooses the list view or the
 * empty view, stops the shimmer and notifies the adapter. On error it stops the shimmer and shows
 * a toast chosen by the error type.
 */
package veltavio.app.application.ui.sell

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.ActionBar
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

import java.util.ArrayList
import java.util.HashMap

import veltavio.app.application.R
import veltavio.app.application.adapters.SellingAdapter
import veltavio.app.application.datamodels.Product
import veltavio.app.application.network.VolleyController
import veltavio.app.application.providers.SharedPreferenceHelper

import org.json.JSONArray
import org.json.JSONObject

class SellingItems : AppCompatActivity() {

    private var recyclerView: RecyclerView? = null
    /**
     * Filled in place by load_data's success listener and emptied only by refreshMyData; the
     * adapter receives this list at creation and is notified after each load.
     */
    private var ProductData: MutableList<Product> = ArrayList()
    private lateinit var product_adapter: SellingAdapter
    private var mShimmerViewContainer: ShimmerFrameLayout? = null
    private lateinit var no_data: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_selling_items)
        val toolbar: Toolbar = findViewById(R.id.my_toolbar)
        setSupportActionBar(toolbar)
        val actionBar: ActionBar? = supportActionBar
        actionBar?.setDisplayShowTitleEnabled(false)
        no_data = findViewById(R.id.no_data)
        recyclerView = findViewById(R.id.recyclerview)
        product_adapter = SellingAdapter(this, ProductData)
        recyclerView?.adapter = product_adapter
        val layoutManager = LinearLayoutManager(this)
        recyclerView!!.layoutManager = layoutManager

        mShimmerViewContainer = findViewById(R.id.shimmer_view_container)
        // The shimmer runs until a listener hides it: both success branches and every error branch
        // stop it and set it GONE.
        mShimmerViewContainer!!.startShimmerAnimation()
        load_data()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * The request runs asynchronously, so this returns at once and all view changes happen in the
     * listeners. It never clears ProductData, so calling it directly appends a second copy of the
     * items.
     */
    fun load_data() {
        val webServiceUrlString: String = getString(R.string.selling_items_url)
        // An anonymous subclass is used only to override getHeaders and getPriority; the empty
        // JSONArray is passed as the request body of the GET.
        var jsonArrayRequest: JsonArrayRequest =
        object : JsonArrayRequest(
                Request.Method.GET, webServiceUrlString, JSONArray(),
                Response.Listener { response ->
                    var jsonObject: JSONObject
                    // Each element must have an "images" array and a "name"; getJSONArray and
                    // getString throw JSONException when either is absent.
                    for (i in 0 until response.length()) {
                        val product = Product()
                        jsonObject = response.getJSONObject(i)
                        // Only the first image is kept; an item with none shows no picture.
                        val productImage: JSONObject? = jsonObject.getJSONArray("images").optJSONObject(0)
                        // get() plus toString() keeps numeric fields as text, e.g. an id of 12
                        // becomes "12" and a price of 9.5 becomes "9.5". A missing price or
                        // location shows as empty text.
                        product.id = jsonObject["id"].toString()
                        product.price = jsonObject.optString("price")
                        product.item_name = jsonObject.getString("name")
                        product.url = productImage?.getString("image")
                        product.location = jsonObject.optString("location")
                        ProductData.add(product)
                    }
                    // This checks the whole list, not only this response. If earlier items were
                    // kept, an empty response still shows the list.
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
                
                    // Called once after all items are appended, so the adapter redraws from the
                    // complete list.
                    product_adapter.notifyDataSetChanged()
                },
                Response.ErrorListener { error ->
                    if (error is NoConnectionError || error is TimeoutError) {
                        Toast.makeText(this,
                                "Check your internet connection",
                                Toast.LENGTH_SHORT).show()
                        mShimmerViewContainer!!.stopShimmerAnimation()
                        mShimmerViewContainer!!.visibility = View.GONE
                    } else if (error is AuthFailureError) {
                        mShimmerViewContainer!!.stopShimmerAnimation()
                        mShimmerViewContainer!!.visibility = View.GONE
                        Toast.makeText(this, error.toString(), Toast.LENGTH_SHORT).show()
                    } else if (error is ServerError) {
                        mShimmerViewContainer!!.stopShimmerAnimation()
                        mShimmerViewContainer!!.visibility = View.GONE
                        Toast.makeText(this, error.toString(), Toast.LENGTH_SHORT).show()
                    } else if (error is NoConnectionError) {
                        mShimmerViewContainer!!.stopShimmerAnimation()
                        mShimmerViewContainer!!.visibility = View.GONE
                        Toast.makeText(this,
                                "No internet connection",
                                Toast.LENGTH_SHORT).show()
                    } else {
                        mShimmerViewContainer!!.stopShimmerAnimation()
                        mShimmerViewContainer!!.visibility = View.GONE
                        Toast.makeText(this,
                                "Something went wrong",
                                Toast.LENGTH_SHORT).show()
                    }
                }
        ) {
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                headers["Content-Type"] = "application/json"
                // The token is read from preferences when the request builds its headers and is
                // sent with the "Token " prefix.
                headers["Authorization"] = "Token " + SharedPreferenceHelper.getInstance(applicationContext).getString("token")
                return headers
            }

            override fun getPriority(): Priority {
                return Priority.NORMAL
            }
        }

        // Adding the request to the shared queue is what starts it; nothing before this line
        // touches the network.
        VolleyController.getInstance(this).addToRequestQueue(jsonArrayRequest)
    }

    /**
     * Clearing first means the reload replaces the items instead of appending to them.
     */
    fun refreshMyData() {
        ProductData.clear()
        load_data()
    }
}
