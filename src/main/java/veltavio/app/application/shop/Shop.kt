/*
 * Shows a scrollable list of shop products that it fetches from a server, with a shimmer
 * placeholder while the request runs. onCreate wires the views, installs a list layout and then
 * starts load_data, which sends an authenticated Volley GET request. The response fills the
 * ProductData list, which both the list and grid adapters share, so switching layouts with the two
 * toolbar buttons keeps the loaded items. When the request finishes, the shimmer is hidden and
 * either the products or the empty-state layout is shown, or a toast is shown on error.
 */
package veltavio.app.application.shop

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.android.volley.AuthFailureError
import com.android.volley.NoConnectionError
import com.android.volley.Response
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.toolbox.JsonArrayRequest
import com.facebook.shimmer.ShimmerFrameLayout

import veltavio.app.application.MainActivity
import veltavio.app.application.R
import veltavio.app.application.adapters.ProductAdapterGrid
import veltavio.app.application.adapters.ProductAdapterList
import veltavio.app.application.datamodels.Product
import veltavio.app.application.network.VolleyController
import veltavio.app.application.providers.SharedPreferenceHelper

import org.json.JSONArray

class Shop : AppCompatActivity() {
    var filter = arrayOf("Date Added (New to old)", "Price (High to Low)", "Price (Low to High)")
    private var recyclerView: RecyclerView? = null
    private var product_adapter: ProductAdapterList? = null
    private var product_grid_adapter: ProductAdapterGrid? = null
    /**
     * Both adapters are built on this same list, so items added by load_data appear in whichever
     * layout is active once notifyDataSetChanged runs.
     */
    private var ProductData: MutableList<Product> = ArrayList()
    private var query_term = ""
    private var category = ""
    private lateinit var grid_button: ImageView
    private lateinit var list_button: ImageView
    private var spacing = 50
    private lateinit var no_data: LinearLayout
    private var mShimmerViewContainer: ShimmerFrameLayout? = null
    private lateinit var scroll_container: ScrollView
    /**
     * The order matters: the views and the initial adapter and layout manager must exist before
     * the toggle listeners can run and before load_data's callback touches recyclerView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop)

        val myToolbar = findViewById<Toolbar>(R.id.my_toolbar)
        setSupportActionBar(myToolbar)

        scroll_container = findViewById(R.id.scroll)

        // get no data layout view
        no_data = findViewById(R.id.no_data)

        // get shimmer view from XML
        mShimmerViewContainer = findViewById(R.id.shimmer_view_container)
        //start shimmer animation
        mShimmerViewContainer!!.startShimmerAnimation()
        // setrecycle must run before either toggle button is tapped, because both handlers call
        // layoutManager!! and would throw if no manager had been set yet.
        recyclerView = findViewById(R.id.recyclervieworder)
        setrecycle()
        grid_button = findViewById(R.id.grid_button)
        list_button = findViewById(R.id.list_button)
        list_button.setOnClickListener {
            // The old adapter and manager are detached and the recycled pool is cleared, so view
            // holders inflated for one layout style are not reused by the other adapter.
            recyclerView!!.layoutManager!!.removeAllViews()
            recyclerView!!.adapter = null
            recyclerView!!.layoutManager = null
            recyclerView!!.recycledViewPool.clear()
            // Only one of the two buttons is visible at a time, and it always offers the layout
            // that is not currently shown.
            list_button.visibility = View.GONE
            grid_button.visibility = View.VISIBLE
            // A fresh adapter is built on every switch, but it wraps the existing ProductData, so
            // nothing is fetched again.
            product_adapter = ProductAdapterList(this, ProductData)
            if (recyclerView != null) recyclerView!!.adapter = product_adapter
            val linearlayout = LinearLayoutManager(this)
            recyclerView!!.layoutManager = linearlayout

            product_adapter!!.notifyDataSetChanged()
        }
        grid_button.setOnClickListener {
            recyclerView!!.layoutManager!!.removeAllViews()
            recyclerView!!.adapter = null
            recyclerView!!.layoutManager = null
            recyclerView!!.recycledViewPool.clear()
            list_button.visibility = View.VISIBLE
            grid_button.visibility = View.GONE
            product_grid_adapter = ProductAdapterGrid(this, ProductData)
            if (recyclerView != null) recyclerView!!.adapter = product_grid_adapter
            spacing = resources.getDimensionPixelSize(R.dimen.spacing)
            spacing = 50
            // Two vertical columns are used, and the staggered manager lets cells of different
            // heights pack without gaps.
            val layoutM = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
            recyclerView!!.layoutManager = layoutM

            product_grid_adapter!!.notifyDataSetChanged()
        }

        val bundle = intent.extras
        if (bundle != null) {
            // If an extra is missing, getString returns null and toString turns it into the
            // four-letter text "null" rather than an empty string.
            query_term = bundle.getString("term").toString()
            category = bundle.getString("category").toString()
        }
        load_data()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }


    /**
     * Installs the default list presentation, which matches the initial state where list_button's
     * handler is not needed.
     */
    fun setrecycle() {
        product_adapter = ProductAdapterList(this, ProductData)
        if (recyclerView != null) recyclerView!!.adapter = product_adapter
        val linearlayout = LinearLayoutManager(this)
        recyclerView!!.layoutManager = linearlayout
    }

    fun load_data() {

        val url = getString(R.string.shop_url)
        // An empty JSONArray is passed as the body argument of this GET request, and the headers
        // come from the getHeaders override below.
        val jsonArrayRequest: JsonArrayRequest = object :
            JsonArrayRequest(Method.GET, url,
                JSONArray(),
                Response.Listener { response ->
                    for (i in 0 until response.length()) {
                        // Items are appended without clearing ProductData, so its contents reflect
                        // every response handled since the activity was created.
                        val product = Product()
                        val jobj = response.getJSONObject(i)
                        // Indexing with jobj["id"] uses JSONObject.get, which throws a
                        // JSONException if the key is absent, as does getString for "name".
                        product.id = jobj["id"].toString()
                        // The price property is filled from the response's "motto" field, not from
                        // a field named price.
                        product.price = jobj["motto"].toString()
                        product.item_name = jobj.getString("name")
                        product.url = jobj["picture"].toString()
                        product.location = jobj["location"].toString()
                        // Every item parsed here is tagged "shop" regardless of the response
                        // content.
                        product.type = "shop"
                        product.topic = jobj["topic"].toString()
                        ProductData.add(product)
                    }
                    // For example, a response of [] leaves ProductData empty, so the list and its
                    // scroll container are hidden and only the no_data layout shows.
                    if (ProductData.isEmpty()) {
                        recyclerView!!.visibility = View.GONE
                        mShimmerViewContainer!!.stopShimmerAnimation()
                        mShimmerViewContainer!!.visibility = View.GONE
                        scroll_container.visibility = View.GONE
                        no_data.visibility = View.VISIBLE
                    } else {
                        recyclerView!!.visibility = View.VISIBLE
                        mShimmerViewContainer!!.stopShimmerAnimation()
                        mShimmerViewContainer!!.visibility = View.GONE
                        scroll_container.visibility = View.VISIBLE
                        no_data.visibility = View.GONE
                    }
                    // The adapter on screen is told, the grid one when the grid is showing.
                    recyclerView!!.adapter!!.notifyDataSetChanged()
                },
                Response.ErrorListener { error ->
                    when (error) {
                        is TimeoutError, is NoConnectionError -> {
                            mShimmerViewContainer!!.stopShimmerAnimation()
                            mShimmerViewContainer!!.visibility = View.GONE
                            Toast.makeText(
                                this@Shop,
                                "Check your internet connection",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        is AuthFailureError -> {
                            mShimmerViewContainer!!.stopShimmerAnimation()
                            mShimmerViewContainer!!.visibility = View.GONE
                            Toast.makeText(this@Shop, error.toString(), Toast.LENGTH_SHORT).show()
                        }
                        is ServerError -> {
                            mShimmerViewContainer!!.stopShimmerAnimation()
                            mShimmerViewContainer!!.visibility = View.GONE
                            Toast.makeText(this@Shop, error.toString(), Toast.LENGTH_SHORT).show()
                        }
                        is NoConnectionError -> {
                            mShimmerViewContainer!!.stopShimmerAnimation()
                            mShimmerViewContainer!!.visibility = View.GONE
                            Toast.makeText(this@Shop, "No internet connection", Toast.LENGTH_SHORT)
                                .show()
                        }
                        else -> {
                            mShimmerViewContainer!!.stopShimmerAnimation()
                            mShimmerViewContainer!!.visibility = View.GONE
                            Toast.makeText(this@Shop, "Something went wrong", Toast.LENGTH_SHORT).show()
                        }
                    }

                }) {
            // Volley calls this for each request, so the token is read from shared preferences at
            // send time rather than when the request object is built.
            override fun getHeaders(): Map<String, String> {
                val params: MutableMap<String, String> =
                    HashMap()
                params["Content-Type"] = "application/json"
                // The header value is the word Token, a space, and then the stored token string.
                params["Authorization"] =
                    "Token " + SharedPreferenceHelper.getInstance(
                        this@Shop.applicationContext
                    ).getString("token")
                return params
            }

            override fun getPriority(): Priority {
                return Priority.NORMAL
            }
        }
        //now using our custom volley class and adding the request to my request queue.
        VolleyController.getInstance(this).addToRequestQueue(jsonArrayRequest)
    }

    /**
     * The single View parameter fits the signature that a layout's onClick attribute requires, and
     * the method simply opens MainActivity.
     */
    fun sell_item_button(view: View) {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
    }

}
