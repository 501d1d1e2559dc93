/*
 * Builds the home screen: a two-column product grid filled over Volley, a search box with delayed
 * suggestions that opens SearchDetail, a category bottom sheet and an image slider that cycles by
 * itself. onCreateView wires the views and listeners, then calls load_data. The load_data
 * callbacks refill HomeData, notify the adapter, and replace the loading animation with the grid
 * or with an error toast. While the user types, each keystroke goes through handler, and
 * makeApiCall runs only after the text has been still for a while. Its result replaces the
 * suggestion adapter's data.
 */
package veltavio.app.application.ui.home

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.airbnb.lottie.LottieAnimationView
import com.android.volley.AuthFailureError
import com.android.volley.NoConnectionError
import com.android.volley.Response
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonArrayRequest
import com.smarteist.autoimageslider.IndicatorView.animation.type.IndicatorAnimationType
import com.smarteist.autoimageslider.SliderAnimations
import com.smarteist.autoimageslider.SliderView

import java.text.DecimalFormat

import veltavio.app.application.R
import veltavio.app.application.adapters.HomeAdapter
import veltavio.app.application.adapters.SliderAdapterExample
import veltavio.app.application.datamodels.HomeDataModel
import veltavio.app.application.datamodels.SliderItem
import veltavio.app.application.detail.SearchDetail
import veltavio.app.application.network.VolleyController
import veltavio.app.application.providers.SharedPreferenceHelper
import veltavio.app.application.providers.SpacesItemDecoration
import veltavio.app.application.search.ApiCall
import veltavio.app.application.search.AutoSuggestAdapter
import veltavio.app.application.sheets.CategoryBottomSheetDialog

import org.json.JSONArray
import org.json.JSONObject

class HomeFragment : Fragment() {

    private lateinit var homeViewModel: HomeViewModel
    /**
     * The adapter is built from this list. load_data fills it anew, then notifies that adapter.
     */
    private var HomeData:  MutableList<HomeDataModel> = mutableListOf()
    /**
     * Nullable, but it is set in onCreateView before load_data can call back, and the callbacks
     * unwrap it with !!.
     */
    private var recyclerView: RecyclerView? = null
    /**
     * Loading animation that stays visible until a load_data callback sets it to GONE.
     */
    private lateinit var itemLoading: LottieAnimationView
    /**
     * Built over HomeData itself, so refilling that list shows on screen once notifyDataSetChanged
     * is called.
     */
    private lateinit var adapter: HomeAdapter


    /**
     * Supplies the search dropdown; makeApiCall replaces its data with the names from each
     * suggestion response.
     */
    private var autoSuggestAdapter: AutoSuggestAdapter? = null
    /**
     * Used for delaying input: each keystroke drops the pending message and posts a new one.
     */
    private var handler: Handler? = null
    /**
     * Message code the handler callback checks, so it acts on this message alone.
     */
    private val TRIGGER_AUTO_COMPLETE = 100
    /**
     * Delay in milliseconds. For example, five keystrokes 100 ms apart keep resetting the timer,
     * so only one suggestion call runs, 300 ms after the last key.
     */
    private val AUTO_COMPLETE_DELAY: Long = 300

    private val COUNTRIES = arrayOf("Belgium", "France", "Italy", "Germany", "Spain")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Scoped to this fragment, so the same HomeViewModel instance is returned while the
        // fragment lives.
        homeViewModel =
            ViewModelProviders.of(this).get(HomeViewModel::class.java)
        val view = inflater.inflate(R.layout.fragment_home, container, false)
        itemLoading = view.findViewById(R.id.itemLoading)

        // Tapping the fashion row opens CategoryBottomSheetDialog. The cast means the host
        // activity must be an AppCompatActivity, or a ClassCastException is thrown.
        view.findViewById<LinearLayout>(R.id.fashion).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val bottomSheetDialog = CategoryBottomSheetDialog()
                    bottomSheetDialog.show((context as AppCompatActivity).supportFragmentManager, "ModalBottomSheet");
                }
            })

        recyclerView = view.findViewById(R.id.recyclervieworder)
        // context is non-null while the fragment is attached, which holds during onCreateView, so
        // the !! does not fire here.
        adapter= context?.let { HomeAdapter(it,HomeData) }!!
        recyclerView?.adapter = adapter


        // Two columns, used both for the spacing decoration and for the grid layout.
        val spanCount = 2
        resources.getDimensionPixelSize(R.dimen.spacing)
        val includeEdge = false
        // spanCount is also the span given to the StaggeredGridLayoutManager below.
        recyclerView!!.addItemDecoration(SpacesItemDecoration(spanCount, 50, includeEdge))


        // this creates a vertical layout Manager
        recyclerView!!.layoutManager =StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL)



        //search
        val autoCompleteTextView = view.findViewById<AppCompatAutoCompleteTextView>(R.id.simpleSearchView)


        // Each suggestion is drawn with the platform's single-line dropdown item layout.
        autoSuggestAdapter = AutoSuggestAdapter(requireContext(),
            android.R.layout.simple_dropdown_item_1line)
        // The dropdown filters and shows only once at least four characters have been typed.
        autoCompleteTextView.threshold = 4
        autoCompleteTextView.setAdapter(autoSuggestAdapter)


        // Picking a suggestion searches for it by name with an empty category. Choosing "Red
        // Shirt" sends term "name=Red Shirt".
        autoCompleteTextView.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long){
                val intent = Intent(context, SearchDetail::class.java)
                intent.putExtra("term", "name=" + autoSuggestAdapter!!.getObject(position))
                intent.putExtra("category", "")
                startActivity(intent)
            }
        })

        autoCompleteTextView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) { }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // handler is assigned further down in onCreateView. The safe call reads the field
                // on every keystroke, so by the time the user types it is set.
                handler?.apply {
                    removeMessages(TRIGGER_AUTO_COMPLETE)
                    handler?.sendEmptyMessageDelayed(TRIGGER_AUTO_COMPLETE, AUTO_COMPLETE_DELAY)
                }
            }
        })


        // Created during onCreateView, so its messages run on the main thread, where the views can
        // be touched.
        handler = Handler(Handler.Callback { msg ->
            if (msg.what == TRIGGER_AUTO_COMPLETE) {
                // Non-empty text, once it has stopped changing, is sent for suggestions.
                if (!TextUtils.isEmpty(autoCompleteTextView.text)) {
                    makeApiCall(autoCompleteTextView.text.toString())
                } else if (autoCompleteTextView.text != null) {
                    val intent = Intent(context, SearchDetail::class.java)
                    intent.putExtra("term", "name=" + autoCompleteTextView.text.toString())
                    startActivity(intent)
                }
            }
            // Returning false lets the Handler also run its own handleMessage, which does nothing
            // by default.
            false
        })

        // text listener ends


        autoCompleteTextView.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, keyevent: KeyEvent): Boolean {
                // Enter starts a search with whatever is typed. Only its key-down is consumed; the
                // key-up and every other key return false and go on to default handling.
                if (keyevent.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER ) {
                    if (autoCompleteTextView.text != null) {
                        val intent = Intent(context, SearchDetail::class.java)
                        intent.putExtra("term", "name=" + autoCompleteTextView.text.toString())
                        intent.putExtra("category", "")
                        startActivity(intent)
                    }
                    return true
                }
                return false
            }
        })


        //image slider
        val sliderView: SliderView = view.findViewById(R.id.imageSlider)
        // Items are added after the adapter is attached, so the slider shows them as they are
        // added.
        val sliderAdapterExample = SliderAdapterExample(context)
        sliderView.setSliderAdapter(sliderAdapterExample)
        sliderView.setIndicatorAnimation(IndicatorAnimationType.WORM) //set indicator animation
        sliderView.setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION)
        sliderView.setAutoCycleDirection(SliderView.AUTO_CYCLE_DIRECTION_BACK_AND_FORTH)
        sliderView.setIndicatorSelectedColor(Color.WHITE)
        sliderView.setIndicatorUnselectedColor(Color.GRAY)
        // Each slide shows for three seconds, cycling forward and then back.
        sliderView.setScrollTimeInSec(3) //set scroll delay in seconds
        sliderView.setAutoCycle(true)
        sliderView.startAutoCycle()
        // Six advert images come from string resources. Items four to six are built first and
        // added together at the end, so the slides still run advert1 to advert6 in order.
        val sliderItem = SliderItem()
        sliderItem.description = ""
        sliderItem.imageUrl = getString(R.string.advert1)
        sliderAdapterExample.addItem(sliderItem)

        val sliderItem1 = SliderItem()
        sliderItem1.description = ""
        sliderItem1.imageUrl = getString(R.string.advert2)
        sliderAdapterExample.addItem(sliderItem1)

        val sliderItem2 = SliderItem()
        sliderItem2.description = ""
        sliderItem2.imageUrl = getString(R.string.advert3)
        sliderAdapterExample.addItem(sliderItem2)

        val sliderItem3 = SliderItem()
        sliderItem3.description = ""
        sliderItem3.imageUrl = getString(R.string.advert4)

        val sliderItem4 = SliderItem()
        sliderItem4.description = ""
        sliderItem4.imageUrl = getString(R.string.advert5)

        val sliderItem5 = SliderItem()
        sliderItem5.description = ""
        sliderItem5.imageUrl = getString(R.string.advert6)
        sliderAdapterExample.addItem(sliderItem3)
        sliderAdapterExample.addItem(sliderItem4)
        sliderAdapterExample.addItem(sliderItem5)

        // A new load starts each time the fragment creates a view.
        load_data()

        return view
    }
    /**
     * Loads the product list into HomeData. The loading animation stays until a success or an
     * error hides it.
     */
    fun load_data(){
        val url=getString(R.string.product_list_url)
        // A GET request whose body is an empty JSON array. The response is expected to be an array
        // of product objects.
        val request: JsonArrayRequest = object : JsonArrayRequest(Method.GET, url,
            JSONArray(), object : Response.Listener<JSONArray>{
                override fun onResponse(response: JSONArray) {
                    // A screen left before the answer came has nothing to show it on.
                    if (!isAdded) return
                    // The fragment outlives its view, so a new view's load replaces the list.
                    HomeData.clear()

                    // A product with an empty "images" array shows no picture.
                    for (i in 0 until response.length()) {
                        val item = HomeDataModel()
                        val jsonObject = response.getJSONObject(i)
                        val pictureObject = jsonObject.getJSONArray("images").optJSONObject(0)
                        item.id=jsonObject.get("id").toString()
                        val priceformat="#,###"
                       // "#,###" groups thousands and drops the fraction with half-even rounding.
                       // With comma grouping, 12500.0 becomes "12,500" and 999.6 becomes "1,000".
                       // The grouping mark follows the default locale.
                       val price=DecimalFormat(priceformat).format(jsonObject.get("price").toString().toDouble()).toString()
                        item.price=String.format(getString(R.string.item_price),price)
                        item.item_name = jsonObject.getString("name")
                        // Stays null when the product has no picture.
                        item.url = pictureObject?.getString("image")
                        HomeData.add(item)
                    }
                    // The list is refreshed in one pass.
                    adapter.notifyDataSetChanged()
                    // The animation gives way to the grid only after the adapter has the new rows.
                    itemLoading.visibility = View.GONE
                    recyclerView!!.visibility = View.VISIBLE

                }

            }, object : Response.ErrorListener{
                override fun onErrorResponse(error: VolleyError?) {
                    if (!isAdded) return
                    // Error types not named below, and null, take the last branch.
                    when (error){
                        is TimeoutError, is NoConnectionError -> {
                            itemLoading.visibility = View.GONE
                            recyclerView!!.visibility = View.GONE
                            Toast.makeText(context, "Check your internet connection", Toast.LENGTH_SHORT).show()
                        }
                        is AuthFailureError -> {
                            itemLoading.visibility = View.GONE
                            recyclerView!!.visibility = View.GONE
                            // Shows the error's own toString text rather than a fixed message; the
                            // server error branch does the same.
                            Toast.makeText(context,error.toString(), Toast.LENGTH_SHORT).show()
                        }
                        is ServerError -> {
                            itemLoading.visibility = View.GONE
                            recyclerView!!.visibility = View.GONE
                            Toast.makeText(context,error.toString(), Toast.LENGTH_SHORT).show()
                        }
                        is NoConnectionError -> {
                            itemLoading.visibility = View.GONE
                            recyclerView!!.visibility = View.GONE
                            Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show()
                        }
                        else -> {
                            itemLoading.visibility = View.GONE
                            recyclerView!!.visibility = View.GONE
                            Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        ) {
            // The only header sent is Content-Type; no token is added to this request.
            override fun getHeaders(): Map<String, String> {
                val headers: MutableMap<String, String> =
                    HashMap()
                // add headers <key,value>
                headers["Content-Type"] = "application/json"

                return headers
            }

            // At LOW priority, Volley takes requests of higher priority from the queue before this
            // one.
            override fun getPriority(): Priority {
                return Priority.LOW
            }
        }
        // The tag lets the queue cancel this request with the others that share the tag.
        request.tag = "HomeRequest"
        // When the "cache" flag is set, the Volley cache is cleared once and the flag reset, so
        // this load cannot be answered from a stored response.
        if (SharedPreferenceHelper.getInstance(context).getBoolean("cache")){
            VolleyController.getInstance(context).getRequestQueue().getCache().clear()
            SharedPreferenceHelper.getInstance(context).put("cache",false)
        }
        VolleyController.getInstance(context).addToRequestQueue(request)


    }

    /**
     * Fetches names that match the typed text and puts them in the dropdown.
     */
    private fun makeApiCall(text: String) {
        ApiCall.make(context, text, object : Response.Listener<String> {
            override fun onResponse(response: String?) {
                // parsing logic

                val stringList: MutableList<String> = ArrayList()
                // If parsing fails partway, the names read so far are kept and still sent to the
                // adapter.
                try {
                    val responseArray = JSONArray(response)
                    for (i in 0 until responseArray.length()) {
                        val jsonObject = responseArray.getJSONObject(i);
                        stringList.add(jsonObject.getString("name"))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                //IMPORTANT: set data here and notify
                autoSuggestAdapter!!.setData(stringList)
                autoSuggestAdapter!!.notifyDataSetChanged()
            }
        }, object : Response.ErrorListener {
            // On a failed request the dropdown keeps its earlier suggestions.
            override fun onErrorResponse(error: VolleyError?) {

            }
        })
    }



    override fun onDetach() {
        super.onDetach()

    }
}
