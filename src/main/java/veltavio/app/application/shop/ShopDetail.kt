/*
 * Shows one shop's header and lists its products, and lets the user subscribe to or unsubscribe
 * from that shop's push-notification topic. onCreate reads the shop's name, motto, image, topic
 * and id from the intent extras, wires the list adapter to the shared ProductData list, then calls
 * load_data. load_data fetches the shop's products with an authorised Volley request, appends them
 * to that list and refreshes the adapter. The like button stays disabled until the products
 * arrive. After that, each tap disables it again until the Firebase topic call completes.
 */
package veltavio.app.application.shop

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.AuthFailureError
import com.android.volley.NoConnectionError
import com.android.volley.Response
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.toolbox.JsonArrayRequest
import com.bumptech.glide.Glide
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.like.LikeButton
import com.like.OnLikeListener
import veltavio.app.application.R
import veltavio.app.application.adapters.ProductAdapterList
import veltavio.app.application.datamodels.Product
import veltavio.app.application.network.VolleyController
import veltavio.app.application.providers.SharedPreferenceHelper
import org.json.JSONArray

class ShopDetail : AppCompatActivity() {
    /**
     * Backing list handed to ProductAdapterList by reference, so rows appear only after items are
     * added here and notifyDataSetChanged is called.
     */
    private var ProductData: MutableList<Product> = ArrayList()
    private var recyclerView: RecyclerView? = null
    private var shop_date: TextView? = null
    private lateinit var product_adapter: ProductAdapterList
    private lateinit var loading: ProgressBar
    private lateinit var no_data: ImageView
    private lateinit var shop_name: TextView
    private lateinit var shop_motto: TextView
    private lateinit var shop_image: ImageView
    private lateinit var likeButton: LikeButton
    private lateinit var shop_time: TextView
    /**
     * topic and shop_id are assigned only from the intent extras in onCreate, so load_data,
     * subscribe and unsubscribe need those extras to be present.
     */
    private lateinit var topic:String
    private lateinit var shop_id:String
    /**
     * Log tag used by the subscribe and unsubscribe completion messages.
     */
    private val TAG = "MyFirebaseMsgService"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
       setContentView(R.layout.activity_shop_detail)
        val toolbar = findViewById<Toolbar>(R.id.my_toolbar)
        setSupportActionBar(toolbar)
        no_data = findViewById<ImageView>(R.id.no_data)
        recyclerView = findViewById<RecyclerView>(R.id.recyclerview_shop_products)
        // The adapter is built before any data exists; the response listener fills ProductData
        // later.
        product_adapter = ProductAdapterList(this, ProductData)
        loading = findViewById<ProgressBar>(R.id.loading)
        recyclerView?.adapter = product_adapter
        val layoutManager = LinearLayoutManager(this)
        recyclerView!!.layoutManager = layoutManager
        shop_name = findViewById<TextView>(R.id.shop_name)
        shop_motto = findViewById<TextView>(R.id.shop_motto)
         shop_image = findViewById<ImageView>(R.id.shop_image)
        likeButton = findViewById<LikeButton>(R.id.thumb_button)
        // Disabled so no subscription call can start before the product request succeeds.
        likeButton.isEnabled = false
        val bundle = intent.extras
        if (bundle != null) {
            // A missing key gives null, and toString turns it into the text "null" rather than an
            // empty string.
            val shopName = bundle.getString("name").toString()
            shop_name.text = shopName
             topic = bundle.getString("topic").toString()
            val shopMotto = bundle.getString("motto").toString()
            shop_motto.text = shopMotto
             shop_id = bundle.getString("id").toString()
            val shopImage = bundle.getString("image").toString()
            Glide.with(this).load(shopImage).into(shop_image)
        }
        // Each handler disables the button before calling Firebase. The matching completion
        // listener re-enables it, so only one topic call runs at a time.
        likeButton.setOnLikeListener(object : OnLikeListener {
            override fun liked(likeButton: LikeButton?) {
                Toast.makeText(applicationContext, "Subscribing..", Toast.LENGTH_SHORT).show()
                likeButton!!.isEnabled = false
                subscribe()
            }

            override fun unLiked(likeButton: LikeButton?) {
                Toast.makeText(applicationContext, "Unsubscribing..", Toast.LENGTH_SHORT).show()
                likeButton!!.isEnabled = false
                unsubscribe()
            }
        })
        // Runs once per onCreate; since load_data appends without clearing, a second call would
        // duplicate the rows.
        load_data()
   }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Builds the URL by appending shop_id to the product_shop string resource; for shop_id "7" the
     * resource text is followed directly by "7".
     */
    fun load_data() {
        loading.visibility = View.VISIBLE
        val url = getString(R.string.product_shop) + shop_id
        val jsonArrayRequest: JsonArrayRequest = object : JsonArrayRequest(Method.GET, url, JSONArray(),
            Response.Listener<JSONArray> { response ->
                loading.visibility = View.GONE
                // The like button is enabled only here, on a successful response; after any error
                // it stays disabled.
                likeButton.isEnabled = true
                // A missing "images" array, or a first image without an "image" key, makes
                // getJSONArray or getString throw, which stops the loop. Products added before the
                // throw stay in the list.
                for (i in 0 until response.length()) {
                    val product = Product()
                    val jsonObject = response.getJSONObject(i)
                    val imageJson = jsonObject.getJSONArray("images")
                    // Only the first image is used; a product whose "images" array is empty shows
                    // no picture.
                    val firstImage = imageJson.optJSONObject(0)
                    val url = firstImage?.getString("image") ?: ""
                    product.setId(jsonObject["id"].toString())
                    // The raw price is prefixed for display, so a price of 2500 becomes "MWK :
                    // 2500".
                    product.setPrice("MWK :   " + jsonObject["price"].toString())
                    product.setItem_name(jsonObject.getString("name"))
                    product.setUrl(url)
                    product.setLocation(jsonObject["location"].toString())
                    ProductData.add(product)
                }
                // An empty response array hides the list and shows the no-data image instead.
                if (ProductData.isEmpty()) {
                    recyclerView!!.visibility = View.GONE
                    no_data.visibility = View.VISIBLE
                } else {
                    recyclerView!!.visibility = View.VISIBLE
                    no_data.visibility = View.GONE
                }
                // Needed because items were added to the list the adapter already holds.
                product_adapter.notifyDataSetChanged()
            },
            Response.ErrorListener { error ->
                if (error is TimeoutError || error is NoConnectionError) {
                    loading.visibility = View.GONE
                    Toast.makeText(
                        this@ShopDetail,
                        "Check your internet connection",
                        Toast.LENGTH_SHORT
                    ).show()
                } else if (error is AuthFailureError) {
                    loading.visibility = View.GONE
                    Toast.makeText(this@ShopDetail, error.toString(), Toast.LENGTH_SHORT).show()
                } else if (error is ServerError) {
                    loading.visibility = View.GONE
                    Toast.makeText(this@ShopDetail, error.toString(), Toast.LENGTH_SHORT).show()
                } else if (error is NoConnectionError) {
                    loading.visibility = View.GONE
                    Toast.makeText(
                        this@ShopDetail,
                        "No internet connection",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    loading.visibility = View.GONE
                    Toast.makeText(
                        this@ShopDetail,
                        "Something went wrong",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }) {
            // Sends the stored token as "Token <value>" on every attempt of this request.
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val params = HashMap<String, String>()
                params["Content-Type"] = "application/json"
                params["Authorization"] =
                    "Token " + SharedPreferenceHelper.getInstance(applicationContext).getString("token")
                return params
            }
            // Keeps this request at Volley's default priority in the shared queue.
            override fun getPriority(): Priority {
                return Priority.NORMAL
            }
        }

        // Requests go through the app-wide VolleyController queue, so responses arrive on the main
        // thread where the views are updated.
        VolleyController.getInstance(this).addToRequestQueue(jsonArrayRequest)

    }

       /**
        * The Toast and log show msg_subscribed on success and msg_subscribe_failed otherwise.
        * Either way the like button is re-enabled.
        */
       fun subscribe() {
            val firebaseMessaging = FirebaseMessaging.getInstance()
            firebaseMessaging.subscribeToTopic(topic)
                .addOnCompleteListener(object :OnCompleteListener<Void?>{
                    override fun onComplete(task: Task<Void?>) {
                        var msg: String = getString(R.string.msg_subscribed)
                        if (!task.isSuccessful) {
                            msg = getString(R.string.msg_subscribe_failed)
                        }
                        Log.d(TAG, msg)
                        Toast.makeText(
                            applicationContext, msg, Toast.LENGTH_SHORT
                        ).show()
                        likeButton.isEnabled = true
                    }
                })
        }
        /**
         * Mirrors subscribe for the same topic. On failure it shows the msg_subscribe_failed text,
         * and it re-enables the like button in both cases.
         */
        fun unsubscribe() {
            val firebaseMessaging = FirebaseMessaging.getInstance()
            firebaseMessaging.unsubscribeFromTopic(topic)
                .addOnCompleteListener(object :OnCompleteListener<Void?>{
                    override fun onComplete(task: Task<Void?>) {
                        var msg: String = getString(R.string.msg_unsubscribed)
                        if (!task.isSuccessful) {
                            msg = getString(R.string.msg_subscribe_failed)
                        }
                        Log.d(TAG, msg)
                        Toast.makeText(
                            applicationContext, msg, Toast.LENGTH_SHORT
                        ).show()
                        likeButton.isEnabled = true
                    }
                })
        }


}
