/*
 * Shows one listed item loaded from the server by its id. populateData takes the id from the
 * intent, sends an authorized GET, and its success listener fills the text views, image slider,
 * seller name and avatar and the like state, then enables the like and message controls. The like
 * button calls like() or unlike(), each of which posts the item id and sets the button's state
 * again from the reply. message_seller opens a chat using the seller fields and the last image,
 * which only the detail response sets, so the message button stays disabled until that response
 * arrives. url_id is set once in populateData and read by every later request.
 */
package veltavio.app.application.detail

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.appcompat.app.AppCompatActivity

import com.android.volley.AuthFailureError
import com.android.volley.NoConnectionError
import com.android.volley.Response
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.bumptech.glide.Glide
import com.google.android.material.chip.Chip
import com.like.LikeButton
import com.like.OnLikeListener
import com.smarteist.autoimageslider.IndicatorView.animation.type.IndicatorAnimationType
import com.smarteist.autoimageslider.SliderAnimations
import com.smarteist.autoimageslider.SliderView

import de.hdodenhof.circleimageview.CircleImageView

import java.text.DecimalFormat

import veltavio.app.application.R
import veltavio.app.application.adapters.SliderAdapterExample
import veltavio.app.application.chat.ChatActivity
import veltavio.app.application.datamodels.SliderItem
import veltavio.app.application.network.VolleyController
import veltavio.app.application.providers.SharedPreferenceHelper
import veltavio.app.application.shop.ShopDetail

import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the item detail screen; most fields are views bound in onCreate or values copied out of
 * the detail response for later use by the chat and like requests.
 */
class DetailActivity() : AppCompatActivity() {


    private lateinit var sliderView: SliderView
    lateinit var sliderAdapter: SliderAdapterExample
    /**
     * Set only inside the images loop of the detail response, so it stays uninitialized when the
     * item has no images; message_seller checks for that.
     */
    lateinit var image:JSONObject
    lateinit var user_name: TextView
    lateinit var profile_image: CircleImageView
    lateinit var item_name: TextView
    lateinit var location:TextView
    lateinit var time:TextView
    lateinit var item_price:TextView
    lateinit var description_detail:TextView
    lateinit var chip:Chip
    lateinit var shop_chip:Chip
    lateinit var loading:ProgressBar
    lateinit var message_btn:Button
    /**
     * Item id as a string, taken from the item JSON extra or the plain "id" extra; it is appended
     * to the detail URL and sent as item_id by like and unlike.
     */
    private lateinit var url_id:String
    /**
     * Raw item JSON string from the intent extra; it needs at least an "id" field.
     */
    private lateinit var content:String
    /**
     * Seller's pk from the response's "user" object; it is compared with the signed-in user's
     * stored id and passed to the chat with a suffix.
     */
    lateinit var pk:String
    /**
     * Avatar URL shown for the seller: the shop picture when the item has a shop, otherwise the
     * user's profile picture or a fixed placeholder.
     */
    lateinit var profile_image_url:String
    lateinit var username:String
    lateinit var name:String
    lateinit var likeButton:LikeButton

    /**
     * Views are bound before populateData runs, because its response listener writes into all of
     * them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        sliderView = findViewById(R.id.imageSlider)
        sliderAdapter = SliderAdapterExample(this)
        user_name = findViewById(R.id.user_name)
        profile_image =findViewById(R.id.profile_image)
        item_name = findViewById(R.id.item_name)
        location = findViewById(R.id.location)
        time = findViewById(R.id.time)
        item_price= findViewById(R.id.item_price)
        description_detail = findViewById(R.id.description_detail)
        chip = findViewById(R.id.chip_status)
        shop_chip = findViewById(R.id.view_shop)
        message_btn = findViewById(R.id.message_seller)
        likeButton = findViewById(R.id.thumb_button)
        // The like state is unknown until the detail response sets isLiked from like_status, so
        // the button cannot be toggled before then.
        likeButton.setEnabled(false)
        // Like the button above, messaging waits for the item's seller to be known.
        message_btn.isEnabled = false
        loading = findViewById(R.id.loading)
        // Each toggle by the user starts one request; the request's listeners re-enable the button
        // and set the confirmed state.
        likeButton.setOnLikeListener(object : OnLikeListener {
            override fun liked(button: LikeButton?) {
                Toast.makeText(applicationContext, "liking", Toast.LENGTH_SHORT).show()
                // The button stays disabled while the request is in flight so a second tap cannot
                // send an overlapping like or unlike. It is re-enabled when the request ends.
                button!!.setEnabled(false)
                like()

            }
            override fun unLiked(button: LikeButton?) {
                Toast.makeText(applicationContext, "unliking", Toast.LENGTH_SHORT).show()
                button!!.setEnabled(false)
                unlike()


            }
        })

        this.sliderView.sliderAdapter = sliderAdapter
        sliderView.setIndicatorAnimation(IndicatorAnimationType.WORM); //set indicator animation
        sliderView.setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION)
        sliderView.autoCycleDirection = SliderView.AUTO_CYCLE_DIRECTION_BACK_AND_FORTH
        sliderView.setIndicatorSelectedColor(Color.WHITE)
        sliderView.setIndicatorUnselectedColor(Color.GRAY)
        sliderView.scrollTimeInSec = 3 //set scroll delay in seconds
        // With auto cycling off, the slider changes images only when the user swipes.
        sliderView.isAutoCycle = false

        // Runs last so the loading bar, slider adapter and every view it touches are already
        // bound.
        populateData()

    }

    //loads the item details for the id passed in the intent
    private fun populateData(){
        try {
            // checkNotNull throws IllegalStateException when the extra is missing, which sends
            // control to the catch below.
            content = checkNotNull(intent.getStringExtra(DETAIL_ACTIVITY))
            val jsonObject = JSONObject(content)
            // toString turns a numeric id such as 42 into "42", the form used in the URL and
            // request bodies.
            url_id = jsonObject.get("id").toString()
        }catch (e: IllegalStateException) {
            // opened without the item json, fall back to the plain id extra
            url_id = intent.extras!!.getString("id").toString()
        }
        // The loading bar stays visible until the success listener or one of the error branches
        // hides it.
        loading.visibility = View.VISIBLE
        // The id is appended directly to the resource string, so that string must end where the id
        // belongs, e.g. base plus "42".
        val detail_url:String = getString(R.string.product_detail_url) + url_id
        // GET with an empty JSON body; the success listener fills the screen and the error
        // listener only hides the loading bar and shows a toast.
        val jsonObjectRequest: JsonObjectRequest =
            object : JsonObjectRequest(
                Method.GET,
                detail_url,
                JSONObject(),
                Response.Listener { response: JSONObject ->
                    val profile = response.getJSONObject("user")
                    // getJSONObject throws JSONException when "shop" is missing or is not an
                    // object; the catch then shows the item's user as the seller instead.
                    try {
                        val shop = response.getJSONObject("shop")
                        user_name.text = shop.get("name").toString()
                        profile_image_url = shop.get("picture").toString()
                        // The shop chip is made visible only when the item has a shop.
                        shop_chip.visibility = View.VISIBLE
                        // The click listener captures shop, so the ShopDetail extras are
                        // read from this response when the chip is tapped.
                        shop_chip.setOnClickListener(object  :View.OnClickListener {
                            override fun onClick(view: View?) {
                                val intent = Intent(this@DetailActivity, ShopDetail::class.java)
                                intent.putExtra("id",shop.get("id").toString())
                                intent.putExtra("topic",shop.get("topic").toString())
                                intent.putExtra("motto",shop.get("motto").toString())
                                intent.putExtra("image",shop.get("picture").toString())
                                intent.putExtra("name",shop.get("name").toString())
                                startActivity(intent)
                            }
                        })
                        Glide.with(this).load(profile_image_url).into(profile_image)
                    }catch (ex:JSONException){
                        // Fallback when there is no shop: the seller is shown by first and last
                        // name through the user_name format string.
                        var first_name = profile.get("first_name")
                        var last_name = profile.get("last_name")
                        user_name.text = String.format(resources.getString(R.string.user_name), first_name,last_name)
                        // A missing profile_user object or profile_picture field falls through to
                        // the placeholder avatar.
                        try {
                            val profile_user = profile.getJSONObject("profile_user")
                            profile_image_url = profile_user.get("profile_picture").toString()
                            Glide.with(this).load(profile_image_url).into(profile_image)
                        }catch (ex: JSONException){
                            // The placeholder is also stored in profile_image_url so the chat
                            // screen gets the same avatar.
                            profile_image_url = "https://i.ibb.co/DwLfRb6/Default-profile-picture-avatar-photo-placeholder-Vector-illustration.jpg"
                            Glide.with(this).load("https://i.ibb.co/DwLfRb6/Default-profile-picture-avatar-photo-placeholder-Vector-illustration.jpg").into(profile_image)
                        }
                    }
                    // The chat name always comes from the user's first and last name, even when
                    // the shop name is the one displayed.
                    name = profile.get("first_name").toString()+" "+profile.get("last_name").toString()
                    pk = profile.get("pk").toString()
                    username = profile.get("username").toString()
                    loading.visibility = View.GONE
                    item_name.text = String.format(resources.getString(R.string.item_name),response.get("name"))
                    location.text = String.format(resources.getString(R.string.location_item), response.get("location"))
                    time.text = String.format(resources.getString(R.string.posted_on), response.get("posted_dated"))
                    // isLiked is true only when like_status equals the string "1"; any other value
                    // shows the item as not liked.
                    likeButton.isLiked = response.get("like_status") =="1"
                    // Enabled only now that the shown state matches the server's.
                    likeButton.setEnabled(true)

                    // "#,###" groups thousands and drops the fraction, e.g. price "1234567.8"
                    // becomes 1234567.8 and then "1,234,568" in a locale that groups with commas.
                    val priceformatter = DecimalFormat("#,###")
                    item_price.text = String.format(resources.getString(R.string.item_price), priceformatter.format(response.get("price").toString().toDouble()))
                    description_detail.text = String.format(resources.getString(R.string.description_detail),response.get("description"))
                    chip.text = String.format(resources.getString(R.string.status), response.get("status"))
                    // The range 0..length-1 is empty when the images array has no entries, so no
                    // slider items are added and image stays unset.
                    for (i in 0..(response.getJSONArray("images").length()-1)){
                        // After the loop, image holds the last image object, which message_seller
                        // sends along when there is one.
                        image = response.getJSONArray("images").getJSONObject(i)
                        val sliderItem = SliderItem()
                        sliderItem.description = ""
                        sliderItem.imageUrl=image.get("image") as String
                        sliderAdapter.addItem(sliderItem)
                    }
                    // Equal ids mean the signed-in user posted this item, so messaging stays
                    // disabled; otherwise it is enabled here for the first time.
                    if (pk.toInt() == SharedPreferenceHelper.getInstance(applicationContext).getString("id").toInt()){
                        message_btn.isEnabled = false
                    }else{
                        message_btn.isEnabled = true
                    }


                },
                Response.ErrorListener { error: VolleyError? ->
                    if (error is TimeoutError || error is NoConnectionError) {
                        loading.visibility = View.GONE
                        Toast.makeText(
                            this@DetailActivity,
                            "Check your internet connection",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else if (error is AuthFailureError) {
                        loading.visibility = View.GONE
                        Toast.makeText(this@DetailActivity, error.toString(), Toast.LENGTH_SHORT)
                            .show()
                    } else if (error is ServerError) {
                        loading.visibility = View.GONE
                        Toast.makeText(this@DetailActivity, error.toString(), Toast.LENGTH_SHORT)
                            .show()
                    } else if (error is NoConnectionError) {
                        loading.visibility = View.GONE
                        Toast.makeText(
                            this@DetailActivity,
                            "No internet connection",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        loading.visibility = View.GONE
                        Toast.makeText(
                            this@DetailActivity,
                            "Something went wrong",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }) {
                @Throws(AuthFailureError::class)
                override fun getHeaders(): MutableMap<String, String> {
                    // The token is read from shared preferences on each request and sent as "Token
                    // <value>".
                    val headers : MutableMap<String,String> = HashMap();
                    headers.put("Content-Type", "application/json");
                    headers.put(
                        "Authorization",
                        "Token " + SharedPreferenceHelper.getInstance(applicationContext)
                            .getString("token")
                    );
                    return headers;
                }

                // Normal priority, while the like and unlike posts use IMMEDIATE and so are taken
                // ahead of it in the queue.
                override fun getPriority(): Priority {
                    return Priority.NORMAL
                }
            }
        VolleyController.getInstance(this@DetailActivity).addToRequestQueue(jsonObjectRequest)
    }
    /**
     * The toolbar's up arrow behaves like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    //send user to the chat between them and the item
    fun message_seller(view: View){
        // Opened with the plain "id" extra, the item is named by the id that was loaded.
        content = intent.getStringExtra(DETAIL_ACTIVITY) ?: JSONObject().put("id", url_id).toString()
        // Parses either the original item JSON or the one built from url_id; both carry the item
        // id under "id".
        val jsonObject = JSONObject(content)
        val item_id = jsonObject.get("id")
        val chat_intent = Intent(this, ChatActivity::class.java)
        chat_intent.putExtra("name", name)
        chat_intent.putExtra("username", username)
        chat_intent.putExtra("selling", "selling")
        // The seller pk gets a fixed suffix, e.g. pk "17" is sent as "17buying".
        chat_intent.putExtra("pk", pk+"buying")
        chat_intent.putExtra("messagetype", "image")
        chat_intent.putExtra("item_id", item_id.toString())
        // This is the last slider image from the detail response, if it had any.
        chat_intent.putExtra("imageurl", if (::image.isInitialized) image.get("image") as String else "")
        chat_intent.putExtra("profile_url", profile_image_url)
        startActivity(chat_intent)
    }

    /**
     * Posts {"item_id": url_id} to the like endpoint; success marks the button liked, and an error
     * puts it back to not liked, in both cases re-enabling it.
     */
    fun like() {
        val url = getString(R.string.like)
        val jsonParams: MutableMap<String, String> = HashMap()
        // The id goes into the body as a string, e.g. {"item_id":"42"}.
        jsonParams["item_id"] = url_id
        val body = JSONObject(jsonParams)
        val jsonObjectRequest = object : JsonObjectRequest(
            Method.POST, url, body,
            Response.Listener { response ->
                Toast.makeText(this@DetailActivity, "item liked", Toast.LENGTH_SHORT).show()
                    likeButton.setEnabled(true)
                    // The like state is set again from the confirmed result.
                    likeButton.isLiked = true


            },
            Response.ErrorListener { error: VolleyError? ->
                // The like was not stored: the button shows the old state and can be tapped again.
                likeButton.setEnabled(true)
                likeButton.isLiked = false
                // Most branches here show the same connection message whatever the error type.
                if (error is TimeoutError || error is NoConnectionError) {
                    Toast.makeText(
                        this@DetailActivity,
                        "Check your internet connection",
                        Toast.LENGTH_SHORT
                    ).show()
                } else if (error is AuthFailureError) {
                    Toast.makeText(
                        this@DetailActivity,
                        "Check your internet connection",
                        Toast.LENGTH_SHORT
                    ).show()
                } else if (error is ServerError) {

                    Toast.makeText(
                        this@DetailActivity,
                        "Check your internet connection",
                        Toast.LENGTH_SHORT
                    ).show()
                } else if (error is NoConnectionError) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    Toast.makeText(this@DetailActivity, "No internet connection", Toast.LENGTH_SHORT)
                        .show()
                } else {
                    Toast.makeText(
                        this@DetailActivity,
                        "Check your internet connection",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }) {
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val headers:MutableMap<String,String> = HashMap();
                headers.put("Content-Type", "application/json");
                headers.put(
                    "Authorization",
                    "Token " + SharedPreferenceHelper.getInstance(applicationContext).getString("token")
                );
                return headers;
            }

            // IMMEDIATE lets the toggle run ahead of requests of normal priority waiting in the
            // queue.
            override fun getPriority(): Priority {
                return Priority.IMMEDIATE
            }
        }
        // Add JsonObjectRequest to the RequestQueue
        VolleyController.getInstance(applicationContext).addToRequestQueue(jsonObjectRequest)
    }

    /**
     * Mirror of like(): posts the item id to the unlike endpoint and sets the button to not liked
     * on success or back to liked on error, re-enabling it either way.
     */
    fun unlike() {
        val url = getString(R.string.unlike)
        val jsonParams: MutableMap<String, String> = HashMap()
        // Same body shape as in like(), e.g. {"item_id":"42"}.
        jsonParams["item_id"] = url_id
        val body = JSONObject(jsonParams)
        val jsonObjectRequest = object : JsonObjectRequest(
            Method.POST, url, body,
            Response.Listener { response ->
                Toast.makeText(this@DetailActivity, "item unliked", Toast.LENGTH_SHORT).show()
                    likeButton.setEnabled(true)
                    // The button is set from the confirmed result, matching the unliked state.
                    likeButton.isLiked = false


            },
            Response.ErrorListener { error: VolleyError? ->
                // The unlike was not stored: the button shows the old state and can be tapped again.
                likeButton.setEnabled(true)
                likeButton.isLiked = true
                // As in like(), most branches show the same connection message.
                if (error is TimeoutError || error is NoConnectionError) {
                    Toast.makeText(
                        this@DetailActivity,
                        "Check your internet connection",
                        Toast.LENGTH_SHORT
                    ).show()
                } else if (error is AuthFailureError) {
                    Toast.makeText(
                        this@DetailActivity,
                        "Check your internet connection",
                        Toast.LENGTH_SHORT
                    ).show()
                } else if (error is ServerError) {

                    Toast.makeText(
                        this@DetailActivity,
                        "Check your internet connection",
                        Toast.LENGTH_SHORT
                    ).show()
                } else if (error is NoConnectionError) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    Toast.makeText(this@DetailActivity, "No internet connection", Toast.LENGTH_SHORT)
                        .show()
                } else {
                    Toast.makeText(
                        this@DetailActivity,
                        "Check your internet connection",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }) {
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val headers:MutableMap<String,String> = HashMap();
                headers.put("Content-Type", "application/json");
                headers.put(
                    "Authorization",
                    "Token " + SharedPreferenceHelper.getInstance(applicationContext).getString("token")
                );
                return headers;
            }

            // Same IMMEDIATE priority as the like post.
            override fun getPriority(): Priority {
                return Priority.IMMEDIATE
            }
        }
        // Add JsonObjectRequest to the RequestQueue
        VolleyController.getInstance(applicationContext).addToRequestQueue(jsonObjectRequest)
    }

    companion object {
        /**
         * Intent extra key for the item JSON string; when a caller omits it, the screen falls back
         * to the plain "id" extra.
         */
        const val DETAIL_ACTIVITY = "detail_activity"
    }


}
