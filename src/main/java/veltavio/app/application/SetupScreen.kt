/*
 * Loads the signed-in user's account details once and then opens MainActivity. On creation the
 * screen goes fullscreen and sends a GET to the user URL, with the token already stored in
 * SharedPreferenceHelper as its Authorization header. A successful reply stores the id, username,
 * full name, a profile picture URL and a logged-in flag in the same preferences. It then
 * subscribes to a Firebase Messaging topic named after the username and moves on once that call
 * completes. A failed request only shows a toast, and the user stays on this screen.
 */
package veltavio.app.application

import android.content.Intent
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.AuthFailureError
import com.android.volley.NoConnectionError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.random.Random
import veltavio.app.application.network.VolleyController
import veltavio.app.application.providers.SharedPreferenceHelper
import org.json.JSONObject

class SetupScreen : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView adds content, or Android throws,
        // so these two calls come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_setup_screen2)
        // The setup request starts as soon as the layout is set; nothing on this screen waits for
        // user input.
        setup_account()
    }

    private fun setup_account(){
        val url = getString(R.string.user_url)
        val jsonObjectRequest = object : JsonObjectRequest(Request.Method.GET, url, JSONObject(), Response.Listener { response ->
            val id = response["pk"].toString()
            val username = response["username"].toString()
            // The two name parts are joined with one space, so first "Ann" and last "Lee" give
            // "Ann Lee"; a JSON null part becomes the text "null".
            val fullName = response["first_name"].toString() + " " + response["last_name"].toString()
            // Picks an integer from 0 to 10000 inclusive and appends it to the image URL string,
            // so a draw of 42 stores that URL followed by "42".
            val random_number = (0..10000).random(Random)
            SharedPreferenceHelper.getInstance(applicationContext).put("profile_picture", getString(R.string.imageurl) + random_number)
            SharedPreferenceHelper.getInstance(applicationContext).put("user_name", username)
            SharedPreferenceHelper.getInstance(applicationContext).put("id", id)
            SharedPreferenceHelper.getInstance(applicationContext).put("name", fullName)
            // The flag is written only after the other profile fields, so it is set only when the
            // whole response parsed.
            SharedPreferenceHelper.getInstance(applicationContext).put("is_logged_in", true)
            // Navigation sits in the completion listener, so it runs on both success and failure
            // of the subscription; a failure only adds a toast first.
            FirebaseMessaging.getInstance().subscribeToTopic(username).addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Toast.makeText(applicationContext,"Check your internet connection",Toast.LENGTH_SHORT).show()
                }
                val myIntent = Intent(applicationContext, MainActivity::class.java)
                // CLEAR_TASK with NEW_TASK empties the current task, so Back from MainActivity
                // cannot return to this setup screen or anything before it.
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(myIntent)
            }
        }, Response.ErrorListener { error ->
            when (error) {
                is TimeoutError, is NoConnectionError -> {
                    // Timeouts and missing connections share one generic message; the other
                    // branches show Volley's own error text or a fallback.
                    Toast.makeText(this,  "Check your internet connection",Toast.LENGTH_SHORT).show()
                }
                is AuthFailureError -> {
                    Toast.makeText(this, error.toString(),Toast.LENGTH_SHORT).show()
                }
                is ServerError -> {
                    Toast.makeText(this,error.toString(),Toast.LENGTH_SHORT).show()
                }
                is NoConnectionError -> {
                    Toast.makeText(this,"No internet connection",Toast.LENGTH_SHORT).show()
                }
                else -> {
                    Toast.makeText(this,"Something went wrong",Toast.LENGTH_SHORT).show()
                }
            }
        }) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers: MutableMap<String, String> = HashMap()
                headers["Content-Type"] = "application/json"
                // The header value is "Token " followed by whatever is stored under "token", read
                // each time Volley builds the request.
                headers["Authorization"] = "Token " + SharedPreferenceHelper.getInstance(applicationContext).getString("token")
                return headers
            }
            override fun getPriority(): Priority {
                // IMMEDIATE lets this request be taken from the Volley queue ahead of any
                // lower-priority ones waiting.
                return Priority.IMMEDIATE
            }
        }
        // Nothing is sent until the request is queued; both listeners then run later, on the main
        // thread, when Volley delivers the result.
        VolleyController.getInstance(this).addToRequestQueue(jsonObjectRequest)
    }

}
