/*
 * Shows and edits the user's phone number on one screen. On creation it sends an authenticated GET
 * and fills the text field from the reply. The save handler validates the field, then POSTs the
 * number to the same URL. Both requests send the stored token as a header and use the shared
 * spinner. While a save is in flight the window ignores touches, and every response or error
 * branch restores input.
 */
package veltavio.app.application.account

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.AuthFailureError
import com.android.volley.NoConnectionError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import veltavio.app.application.R
import veltavio.app.application.network.VolleyController
import veltavio.app.application.providers.SharedPreferenceHelper
import org.json.JSONException
import org.json.JSONObject

class Phone : AppCompatActivity() {

    /**
     * These are assigned in onCreate before populateData runs; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var  phone_number : EditText
    private lateinit var save : Button
    lateinit var  loading : ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phone)
        setSupportActionBar(findViewById(R.id.my_toolbar))
        val actionBar  = supportActionBar
        // supportActionBar can be null when no bar is set, so the title is hidden only if one
        // exists.
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false)
        }
        phone_number = findViewById(R.id.phone_number)
        save = findViewById(R.id.save_phone)
        loading = findViewById(R.id.loading)
        // Runs after all findViewById calls because the request listeners write to the fields.
        populateData()
    }

    /**
     * Fetches the current number. The spinner stays visible until a response or an error
     * arrives.
     */
    private fun populateData(){
        loading.visibility = View.VISIBLE
        val url = getString(R.string.phone_number_url)
        val jsonObjectRequest =  object : JsonObjectRequest(
            Request.Method.GET, url, JSONObject(), Response.Listener { response ->
                loading.visibility = View.GONE
                // The field is enabled only on a successful reply; none of the error branches
                // change it.
                phone_number.isEnabled = true
                // JSONObject's get throws JSONException when the key is absent. A reply of
                // {"number": 12} fills "12", while {} leaves the field empty with a hint.
                try {
                    val number = response["number"].toString()
                    phone_number.setText(number)
                }catch (e: JSONException){
                    phone_number.hint = "Type phone number"
                }
            }, Response.ErrorListener { error ->
                when (error) {
                    is TimeoutError, is NoConnectionError -> {
                        // Each error branch hides the spinner on its own, because no code runs
                        // after the when to do it once.
                        loading.visibility = View.GONE
                        Toast.makeText(this,  "Check your internet connection", Toast.LENGTH_SHORT).show()
                    }
                    is AuthFailureError -> {
                        loading.visibility = View.GONE
                        Toast.makeText(this, error.toString(), Toast.LENGTH_SHORT).show()
                    }
                    is ServerError -> {
                        loading.visibility = View.GONE
                        Toast.makeText(this,error.toString(),Toast.LENGTH_SHORT).show()
                    }
                    is NoConnectionError -> {
                        loading.visibility = View.GONE
                        Toast.makeText(this,"No internet connection",Toast.LENGTH_SHORT).show()
                    }
                    else -> {
                        loading.visibility = View.GONE
                        Toast.makeText(this,"Something went wrong",Toast.LENGTH_SHORT).show()
                    }
                }
            }) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers: MutableMap<String, String> = HashMap()
                headers["Content-Type"] = "application/json"
                headers["Authorization"] = "Token " + SharedPreferenceHelper.getInstance(applicationContext).getString("token")
                return headers
            }
            override fun getPriority(): Priority {
                // NORMAL ranks below the IMMEDIATE used by save, so a queued save is handed out
                // ahead of this fetch.
                return Priority.NORMAL
            }
        }
        VolleyController.getInstance(this).addToRequestQueue(jsonObjectRequest)
    }

    fun save(view: View){
        val phone_text = phone_number.text.toString()
        // Trimming drops every character at or below a space, so "   " counts as empty and stops
        // here with an inline error.
        if (TextUtils.isEmpty(phone_text.trim { it <= ' ' })) {
            phone_number.error = "Please enter your phone number"
            phone_number.requestFocus()
            return
        }
        loading.visibility = View.VISIBLE
        // FLAG_NOT_TOUCHABLE makes the whole window ignore touches, which blocks a second tap on
        // save. Each listener branch below clears it again.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        val url = getString(R.string.phone_number_url)
        val jsonObjectRequest =  object : JsonObjectRequest(
            Request.Method.POST, url, JSONObject(mapOf("phone" to phone_number.text.toString())), Response.Listener { response ->
                loading.visibility = View.GONE
                // The reply body is ignored; any success status counts as saved.
                Toast.makeText(this,"Your phone has been saved", Toast.LENGTH_SHORT).show()
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }, Response.ErrorListener { error ->
                when (error) {
                    is TimeoutError, is NoConnectionError -> {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                        loading.visibility = View.GONE
                        Toast.makeText(this,  "Check your internet connection", Toast.LENGTH_SHORT).show()
                    }
                    is AuthFailureError -> {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                        loading.visibility = View.GONE
                        // An authentication failure shows a modal dialog instead of a toast; input
                        // has already been restored above.
                        val alertDialog = AlertDialog.Builder(this)
                        alertDialog.setTitle(
                            "Wrong Credentials"
                        )
                        alertDialog.setMessage("Type them carefully")
                        alertDialog.setPositiveButton("OK") { dialog, which ->
                            Toast.makeText(applicationContext, "", Toast.LENGTH_SHORT).show()
                        }
                        alertDialog.show()
                    }
                    is ServerError -> {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                        loading.visibility = View.GONE
                        // A server error shows the same dialog as an authentication failure.
                        val alertDialog = AlertDialog.Builder(this)
                        alertDialog.setTitle(
                            "Wrong Credentials"
                        )
                        alertDialog.setMessage("Type them carefully")
                        // The empty handler still closes the dialog, since AlertDialog buttons
                        // dismiss it by default.
                        alertDialog.setPositiveButton("OK") { dialog, which -> }
                        alertDialog.show()                    }
                    is NoConnectionError -> {
                        loading.visibility = View.GONE
                        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                        Toast.makeText(this,"No internet connection", Toast.LENGTH_SHORT).show()
                    }
                    else -> {
                        loading.visibility = View.GONE
                        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                        Toast.makeText(this,"Something went wrong", Toast.LENGTH_SHORT).show()
                    }
                }
            }) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers: MutableMap<String, String> = HashMap()
                headers["Content-Type"] = "application/json"
                headers["Authorization"] = "Token " + SharedPreferenceHelper.getInstance(applicationContext).getString("token")
                return headers
            }
            override fun getPriority(): Priority {
                // IMMEDIATE is used so a save is handed out ahead of lower-priority requests in
                // the Volley queue.
                return Priority.IMMEDIATE
            }
        }
        // This uses the application context, while populateData passes the activity.
        VolleyController.getInstance(applicationContext).addToRequestQueue(jsonObjectRequest)
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's Up arrow does the same as Back, and returning true marks the event as
        // handled.
        onBackPressed()
        return true
    }
}
