/*
 * Shows product search results for a search term and an optional category, both taken from the
 * launching intent. Picking an entry in the sort spinner empties ProductData and sends a Volley
 * GET whose JSON array is turned into Product items. A shimmer placeholder runs until the reply or
 * the error arrives. After that, either the results or an empty-state panel is shown. Two toolbar
 * buttons swap the RecyclerView between a one-column list and a two-column staggered grid, both
 * built over ProductData.
 */
package veltavio.app.application.detail

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.android.volley.AuthFailureError
import com.android.volley.NoConnectionError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonArrayRequest
import com.facebook.shimmer.ShimmerFrameLayout

import java.util.ArrayList

import veltavio.app.application.MainActivity
import veltavio.app.application.R
import veltavio.app.application.adapters.ProductAdapterGrid
import veltavio.app.application.adapters.ProductAdapterList
import veltavio.app.application.datamodels.Product
import veltavio.app.application.network.VolleyController

import org.json.JSONArray

class SearchDetail : AppCompatActivity(), AdapterView.OnItemSelectedListener {
    private var recyclerView: RecyclerView? = null
    /**
     * The current search results. They are cleared before each load and appended to by the
     * response listener, and both adapters are built from this list.
     */
    private var ProductData: MutableList<Product> = ArrayList()
    private var mShimmerViewContainer: ShimmerFrameLayout? = null
    private lateinit var grid_button: ImageView
    private lateinit var list_button: ImageView
    /**
     * Spinner labels; the index of each label is also the index into ordering, so the two arrays
     * must stay the same length and in the same order.
     */
    var filter = arrayOf("Date Added (New to old)", "Price (High to Low)", "Price (Low to High)")
    // What each entry of filter asks the search for; new to old is its own order.
    private val ordering = arrayOf("", "&ordering=-price", "&ordering=price")
    /**
     * Read from the "term" extra in onCreate and reused, unchanged, by every load, whatever the
     * sort order.
     */
    private lateinit var query_term: String

    private var spacing = 50
    /**
     * Read from the "category" extra; a blank value makes load_data search without a category
     * filter.
     */
    private lateinit var category: String

    private lateinit var product_adapter: ProductAdapterList
    private lateinit var product_grid_adapter: ProductAdapterGrid
    private lateinit var no_data: LinearLayout
    private lateinit var scroll_container: ScrollView
    /**
     * Wires the spinner, shimmer, RecyclerView and layout buttons, then reads the intent extras
     * that onItemSelected passes to load_data.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_detail)

        val toolbar = findViewById<Toolbar>(R.id.my_toolbar)
        setSupportActionBar(toolbar)

        scroll_container = findViewById(R.id.scroll)
        no_data = findViewById(R.id.no_data)
        val spinner = findViewById<Spinner>(R.id.spinner1)
        val spinnerArrayAdapter: ArrayAdapter<*> =
            ArrayAdapter<Any?>(this, android.R.layout.simple_spinner_item, filter)
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = spinnerArrayAdapter
        spinner.onItemSelectedListener = this

        mShimmerViewContainer = findViewById(R.id.shimmer_view_container)
        mShimmerViewContainer!!.startShimmerAnimation()

        recyclerView = findViewById(R.id.recyclervieworder)
        // Starts in list layout with the list adapter attached, so the response listener always
        // finds an adapter to notify.
        setrecycle()
        grid_button = findViewById(R.id.grid_button)
        list_button = findViewById(R.id.list_button)
        list_button.setOnClickListener {
            // Detaches the old adapter, the layout manager and the recycled views, so that view
            // holders made for the grid adapter are not reused by the list adapter.
            recyclerView!!.layoutManager!!.removeAllViews()
            recyclerView!!.adapter = null
            recyclerView!!.layoutManager = null
            recyclerView!!.recycledViewPool.clear()
            // Only the button for the other layout stays visible, so each button toggles the
            // layout in one direction.
            list_button.visibility = View.GONE
            grid_button.visibility = View.VISIBLE
            product_adapter = ProductAdapterList(this, ProductData)
            recyclerView?.adapter = product_adapter
            val mLayoutManager2: RecyclerView.LayoutManager = LinearLayoutManager(this)
            recyclerView!!.layoutManager = mLayoutManager2
            product_adapter.notifyDataSetChanged()
        }
        grid_button.setOnClickListener {
            // Clears the list adapter, its layout manager and its recycled views before the grid
            // adapter is attached, for the same reason as the list button.
            recyclerView!!.layoutManager!!.removeAllViews()
            recyclerView!!.adapter = null
            recyclerView!!.layoutManager = null
            recyclerView!!.recycledViewPool.clear()
            list_button.visibility = View.VISIBLE
            grid_button.visibility = View.GONE
            product_grid_adapter = ProductAdapterGrid(this, ProductData)
            recyclerView?.adapter = product_grid_adapter
            resources.getDimensionPixelSize(R.dimen.spacing)
            spacing = 50
            // Two columns, laid out vertically.
            val mLayoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
            recyclerView!!.layoutManager = mLayoutManager
            product_grid_adapter.notifyDataSetChanged()
        }

        val extras: Bundle? = intent.extras
        if (extras != null) {
            // Bundle.getString gives null for a missing key, and Kotlin's toString on a null
            // String? gives "null". A missing "term" therefore becomes a search for the text
            // "null".
            query_term = extras.getString("term").toString()
            // As with term, a missing "category" becomes "null". That is not blank, so load_data
            // would add "&category=null".
            category = (extras.getString("category") as String?).toString()
        }
    }

    /**
     * Each spinner choice restarts the search from an empty list. For example, position 1 ("Price
     * (High to Low)") sends "&ordering=-price", and position 0 sends no ordering parameter.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        ProductData.clear()
        load_data(query_term, ordering[position], category)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        //called when nothing is selected
    }

    /**
     * Attaches a fresh list adapter with a vertical LinearLayoutManager. It matches the layout the
     * list button restores.
     */
    fun setrecycle() {
        product_adapter = ProductAdapterList(this, ProductData)
        recyclerView?.adapter = product_adapter
        val mLayoutManager: RecyclerView.LayoutManager = LinearLayoutManager(this)
        recyclerView!!.layoutManager = mLayoutManager
    }

    fun load_data(term: String, filter: String, category: String) {
        var url: String? = ""

        // With a blank category the whole catalogue is searched for the term. Otherwise
        // "&category=" is added; the term's text and the category are encoded, so term
        // "name=salt & pepper", filter "" and category "Home and Garden" give product_search +
        // "name=salt%20%26%20pepper&category=Home%20and%20Garden".
        if (category.isEmpty() || category.isBlank()) {
            url = getString(R.string.product_search) + Uri.encode(term, "=") + filter
        } else {
            url = getString(R.string.product_search) + Uri.encode(term, "=") + filter + "&category=" + Uri.encode(category)
        }

        // A GET for a JSON array. The listeners below run once the request completes, and only one
        // of them runs.
        val jsonArrayRequest: JsonArrayRequest = object : JsonArrayRequest(
            Request.Method.GET,
            url,
            JSONArray(),

            Response.Listener { response ->
                for (i in 0 until response.length()) {
                    val item = Product()
                    val json_data = response.getJSONObject(i)
                    // The first entry of "images" becomes the item picture; a result with none
                    // shows no picture.
                    val images = json_data.getJSONArray("images").optJSONObject(0)
                    item.id = json_data["id"].toString()
                    // Builds the display string; a price of 2500 shows as "MWK :   2500".
                    item.price = "MWK :   " + json_data["price"].toString()
                    item.item_name = json_data.getString("name")
                    item.url = images?.getString("image")
                    item.location = json_data["location"].toString()
                    ProductData.add(item)
                }

                // The shimmer is stopped in both branches. An empty reply hides the RecyclerView
                // and the scroll container and shows the no_data panel instead.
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
                // Tells whichever adapter is attached at this moment, list or grid, to redraw from
                // the refilled list.
                recyclerView!!.adapter!!.notifyDataSetChanged()

            },
            Response.ErrorListener { error: VolleyError ->
                if (error is TimeoutError || error is NoConnectionError) {
                    mShimmerViewContainer!!.stopShimmerAnimation()
                    mShimmerViewContainer!!.visibility = View.GONE
                    Toast.makeText(this, "Check your internet connection", Toast.LENGTH_SHORT)
                        .show()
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
                    Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show()
                } else {
                    mShimmerViewContainer!!.stopShimmerAnimation()
                    mShimmerViewContainer!!.visibility = View.GONE
                    Toast.makeText(this, "Something went wrong", Toast.LENGTH_SHORT).show()
                }
            }) {
            // Every request sends a JSON Content-Type header and nothing else.
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                // Map to store headers
                headers["Content-Type"] = "application/json"
                return headers
            }

            override fun getPriority(): Priority {
                return Priority.NORMAL
            }
        }
        // Queues the request through VolleyController; the listeners above deliver the result to
        // this activity.
        VolleyController.getInstance(this)
            .addToRequestQueue(jsonArrayRequest)
    }

    /**
     * The toolbar's up arrow behaves like the back button and leaves this screen.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Opens MainActivity; the clicked view is not used.
     */
    fun sell_item_button(view: View) {
        startActivity(Intent(this, MainActivity::class.java))
    }
}
