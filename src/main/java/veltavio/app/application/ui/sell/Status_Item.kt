/*
 * Loads one item's stock status from the server, shows it as one of three checked chips, and posts
 * the chip the user picks. onCreate reads the item id and name from the intent extras, shows the
 * spinner and sends an authenticated GET. The response reveals the chip group and checks a chip.
 * save reads the checked chip's text and POSTs it with the id to the same URL, then goes back to
 * SellingItems when it succeeds. Each request adds a token from SharedPreferenceHelper as an
 * Authorization header and passes failures to a local handler that hides the spinner.
 */
package veltavio.app.application.ui.sell

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.android.volley.AuthFailureError
import com.android.volley.NoConnectionError
import com.android.volley.Response
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import veltavio.app.application.R
import veltavio.app.application.network.VolleyController
import veltavio.app.application.providers.SharedPreferenceHelper
import org.json.JSONObject
import java.util.HashMap

class Status_Item : AppCompatActivity() {


    private lateinit var loading: ProgressBar
    /**
     * Set only from the intent extras, so the extras must be present before populateData or save
     * builds its URL, or this property is read while still unset.
     */
    private lateinit var item_id:String
    /**
     * Assigned in save from the checked chip; if no chip is checked it is never assigned before
     * being put into the request body.
     */
    private lateinit var selected_text: String
    private lateinit var chip_selection:ChipGroup
    private lateinit var chip_1:Chip
    private lateinit var chip_2:Chip
    private lateinit var chip_3:Chip
    private lateinit var toolbartitle:TextView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_status__item)
        val toolbar = findViewById<Toolbar>(R.id.my_toolbar)
        setSupportActionBar(toolbar);
        supportActionBar?.setDisplayShowTitleEnabled(false);

        loading = findViewById(R.id.loading)
        loading.visibility = View.VISIBLE

        chip_1 = findViewById(R.id.chip_1)
        chip_2 = findViewById(R.id.chip_2)
        chip_3 = findViewById(R.id.chip_3)

        chip_selection = findViewById(R.id.chip_selection)
        // Kept hidden until the GET response arrives, so the user cannot pick a status before the
        // current one is shown.
        chip_selection.visibility = View.GONE

        toolbartitle = findViewById(R.id.toolbartitle)


        val bundle = intent.extras
        if (bundle != null) {
            // A missing key gives null, and toString turns that into the text "null", which then
            // becomes part of the URL.
            item_id = bundle.getString("item_id").toString()
        toolbartitle.text = bundle.getString("item_name").toString()}


        // Compares the exact text: "sold out" checks chip_3, "in stock" checks chip_1, and any
        // other value checks chip_2.
        fun parseData(jsonObject: JSONObject) {
            chip_selection.visibility = View.VISIBLE
            val status = jsonObject.getString("status")
            loading.visibility = View.GONE
                    if (status == "sold out") {
                        chip_3.isChecked = true
                    } else if (status == "in stock"){
                        chip_1.isChecked = true
                    } else {
                        chip_2.isChecked = true
                    }
        }

        // Timeout and no-connection errors share one message, auth and server errors show the
        // error's own text, and anything else gets a generic message; every branch hides the
        // spinner.
        fun errorCall(error: VolleyError){
            if (error is TimeoutError || error is NoConnectionError) {
                Toast.makeText(
                    this,
                    "Check your internet connection",
                    Toast.LENGTH_SHORT
                ).show()
                loading.visibility = View.GONE
            } else if (error is AuthFailureError) {
                Toast.makeText(
                    this,
                    error.toString(),
                    Toast.LENGTH_SHORT
                ).show()
                loading.visibility = View.GONE
            } else if (error is ServerError) {
                Toast.makeText(
                    this,
                    error.toString(),
                    Toast.LENGTH_SHORT
                ).show()
                loading.visibility = View.GONE
            } else if (error is NoConnectionError) {
                Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show()
                loading.visibility = View.GONE
            } else {
                Toast.makeText(this, "Something went wrong", Toast.LENGTH_SHORT).show()
                loading.visibility = View.GONE
            }
        }

        fun populateData(){
            // The id is appended as-is, so for id 42 the URL is the status_url string followed
            // directly by 42.
            val url = getString(R.string.status_url) + item_id

            val request = object : JsonObjectRequest(Method.GET,
                url,
                JSONObject(),
                Response.Listener { response -> parseData(response) },
                Response.ErrorListener { error -> errorCall(error) }
            ) {
                // The token is read from preferences each time headers are built, and "Token " is
                // put in front of it.
                override fun getHeaders(): Map<String, String> {
                    val headers = HashMap<String, String>()
                    headers["Content-Type"] = "application/json"
                    headers["Authorization"] =
                        "Token " + SharedPreferenceHelper.getInstance(applicationContext)
                            .getString("token")
                    return headers
                }

                override fun getPriority(): Priority {
                    // NORMAL here, while the save request uses IMMEDIATE, so a save is taken from
                    // the queue ahead of a pending load.
                    return Priority.NORMAL
                }
            }
            VolleyController.getInstance(this).addToRequestQueue(request)
        }

        populateData()


    }




    fun save(view: View) {

        // Every child is cast to Chip, so the group must hold only chips; if several were checked,
        // the last one in child order would win.
        for (i in 0 until chip_selection.childCount) {
            val chip = chip_selection.getChildAt(i) as Chip
            if (chip.isChecked) {
                selected_text = chip.text.toString()
            }
        }

        // The response body is ignored; with FLAG_ACTIVITY_CLEAR_TOP, an existing SellingItems in
        // the task is brought forward and the activities above it, including this one, are closed.
        fun parseData(jsonObject: JSONObject) {
           Toast.makeText(this,"Status Changed Successfully",Toast.LENGTH_SHORT).show()
            val intent = Intent(this, SellingItems::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }


        // Unlike the loading handler, auth and server errors here open a dialog instead of a
        // toast; the other errors still toast, and every branch hides the spinner.
        fun errorCall(error: VolleyError) {
            if (error is TimeoutError || error is NoConnectionError) {
                loading.visibility = View.GONE
                Toast.makeText(this, "Check your internet connection", Toast.LENGTH_SHORT).show()

            } else if (error is AuthFailureError) {
                loading.visibility = View.GONE
                val alertDialogue = AlertDialog.Builder(this)
                alertDialogue.setTitle("Wrong Credentials")
                alertDialogue.setMessage("Type them carefully")
                alertDialogue.setPositiveButton("OK") { dialog, which ->
                    Toast.makeText(applicationContext, "", Toast.LENGTH_SHORT).show()
                }
                alertDialogue.show()

            } else if (error is ServerError) {
                loading.visibility = View.GONE
                val alertDialogue = AlertDialog.Builder(this)
                alertDialogue.setTitle("Wrong Credentials")
                alertDialogue.setMessage("Type them carefully")
                alertDialogue.setPositiveButton("OK") { dialog, which ->
                }
                alertDialogue.show()

            } else if (error is NoConnectionError) {
                loading.visibility = View.GONE
                Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show()
            } else {
                loading.visibility = View.GONE
                Toast.makeText(this, "Something went wrong", Toast.LENGTH_SHORT).show()
            }
        }


        // The spinner is hidden only on error; on success the activity moves on to SellingItems
        // instead.
        loading.visibility = View.VISIBLE

        val url = getString(R.string.status_url) + item_id

        // The status sent is the chip's visible text, while parseData compares against "sold out"
        // and "in stock", so the chip labels and those strings must match for a saved value to
        // show up again.
        val params = HashMap<String, String>()
        params["item_id"] = item_id
        params["status"] = selected_text

        val request = object : JsonObjectRequest(Method.POST,
            url,
            JSONObject(params),
            Response.Listener { response -> parseData(response) },
            Response.ErrorListener { error -> errorCall(error) }
        ) {
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                headers["Content-Type"] = "application/json"
                headers["Authorization"] =
                    "Token " + SharedPreferenceHelper.getInstance(applicationContext)
                        .getString("token")
                return headers
            }

            override fun getPriority(): Priority {
                return Priority.IMMEDIATE
            }
        }
        // Queued on the same singleton as the load, here obtained through the application context.
        VolleyController.getInstance(applicationContext).addToRequestQueue(request)


        }


    }
