/*
 * Lets a signed-in user change their password from a form with three fields. onCreate binds the
 * fields, button and progress bar. change_password validates the input, shows the spinner and
 * blocks touches, then posts a JSON body with a token header through the shared Volley queue. On
 * success the response listener restores the screen and clears the fields. On failure the error
 * listener restores the screen and either shows a toast or passes the error to parseVolleyError,
 * which shows the server's JSON body in a dialog.
 */
package veltavio.app.application.password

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
import androidx.appcompat.widget.Toolbar
import com.android.volley.AuthFailureError
import com.android.volley.NoConnectionError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import java.io.UnsupportedEncodingException
import java.util.HashMap
import veltavio.app.application.R
import veltavio.app.application.network.VolleyController
import veltavio.app.application.providers.SharedPreferenceHelper
import org.json.JSONException
import org.json.JSONObject

/**
 * Password reset module
 * Implementation includes the old password in the reset request
 */
class PasswordReset : AppCompatActivity() {
    /**
     * Bound in onCreate; being lateinit, any access before onCreate runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var loading: ProgressBar
    private lateinit var change_password: Button
    private lateinit var old_password: EditText
    private lateinit var new_password1: EditText
    private lateinit var new_password2: EditText




    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password_reset)
        // The layout's toolbar becomes the action bar with its title hidden.
        val toolbar: Toolbar = findViewById(R.id.my_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        old_password = findViewById(R.id.old_password)
        new_password1 = findViewById(R.id.new_password1)
        new_password2 = findViewById(R.id.new_password2)
        change_password = findViewById(R.id.change_password)
        loading = findViewById(R.id.loading)
    }


    /**
     ** get server response while on failure
     **/
    fun parseVolleyError(error: VolleyError) {
        // With no network response the method returns without showing anything, so the user sees
        // only the hidden spinner.
        try {
            // errors raised while parsing a response carry no network response
            val networkResponse = error.networkResponse ?: return
            // A body that is not a JSON object makes the JSONObject constructor throw; a short
            // message is shown instead of the dialog.
            val responseBody = String(networkResponse.data, Charsets.UTF_8)
            // The dialog shows the whole body re-serialized by toString, not chosen fields.
            val errors = JSONObject(responseBody)

            // display a AlertDialog when on failure
            val builder = AlertDialog.Builder(this)
            //set title
            builder.setTitle("Error")
            builder.setMessage(errors.toString())
            builder.setPositiveButton(
                "OK"
            ) { dialog, which ->
                Toast.makeText(applicationContext, "", Toast.LENGTH_SHORT).show()
            }
            builder.show()

        } catch (e: JSONException) {
            // Reached when the body is not a JSON object, including an empty body.
            Toast.makeText(applicationContext, "Something went wrong", Toast.LENGTH_SHORT).show()
        } catch (e: UnsupportedEncodingException) {

        }
    }

    /**
     ** on reset button click
     **/
    fun change_password(view: View){

        // The trim predicate strips leading and trailing characters at or below a space, control
        // characters included, so an input of only spaces counts as empty.
        val old_pass = old_password.text.toString().trim { it <= ' ' }
        val new_pass1 = new_password1.text.toString().trim { it <= ' ' }
        val new_pass2 = new_password2.text.toString().trim { it <= ' ' }
        when {
            // Checks run in order and only the first failing field gets the error and focus; each
            // return stops before any request is built.
            TextUtils.isEmpty(old_pass) -> {
                old_password.error = "Please enter your old password"
                old_password.requestFocus()
                return
            }
            TextUtils.isEmpty(new_pass1) -> {
                new_password1.error = "Please enter your new password"
                new_password1.requestFocus()
                return
            }
            TextUtils.isEmpty(new_pass2) -> {
                new_password2.error = "Please repeat your new password"
                new_password2.requestFocus()
                return
            }
            // Compares the untrimmed text, so "abc " and "abc" do not match even though both pass
            // the trimmed emptiness checks.
            new_password1.text.toString() != new_password2.text.toString() -> {
                new_password2.error = "your new passwords do not match, please type carefully"
                new_password2.requestFocus()
                return
            }
        }
        // Touches stay blocked until a listener clears FLAG_NOT_TOUCHABLE; every listener branch
        // below clears it, and a branch that did not would leave the screen frozen.
        loading.visibility = View.VISIBLE
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        val url: String = getString(R.string.PasswordResetUrl)



        // The values sent are the raw field text, not the trimmed copies used for validation.
        val mParams: MutableMap<String, String> = HashMap()
        mParams["new_password1"] = new_password1.text.toString()
        mParams["new_password2"] = new_password2.text.toString()
        mParams["old_password"] = old_password.text.toString()


            // An anonymous subclass of JsonObjectRequest is used so the request can override its
            // headers and priority.
            val jsonObjectRequest: JsonObjectRequest = object :  JsonObjectRequest(
                Request.Method.POST, url, JSONObject(mParams),
                Response.Listener { response ->
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    loading.visibility = View.GONE
                    Toast.makeText(this@PasswordReset, "Password changed successfully", Toast.LENGTH_SHORT).show()
                    // Emptying all three fields leaves nothing for a repeat submission to send
                    // until the user types again.
                    new_password1.setText("")
                    new_password2.setText("")
                    old_password.setText("")

                }, Response.ErrorListener { e ->

                    when (e) {
                        is TimeoutError, is NoConnectionError -> {
                            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                            loading.visibility = View.GONE
                            Toast.makeText(
                                this@PasswordReset, "Check your internet connection", Toast.LENGTH_SHORT).show()

                        }
                        is AuthFailureError -> {
                            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                            loading.visibility = View.GONE
                            parseVolleyError(e)
                        }
                        is ServerError -> {
                            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                            loading.visibility = View.GONE
                            parseVolleyError(e)
                        }
                        is NoConnectionError -> {
                            loading.visibility = View.GONE
                            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                            Toast.makeText(
                                this@PasswordReset, "No internet connection", Toast.LENGTH_SHORT).show()

                        }
                        else -> {
                            loading.visibility = View.GONE
                            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                            parseVolleyError(e)
                        }
                    }
                }) {
                override fun getHeaders(): Map<String, String> {
                    val params: MutableMap<String, String> = HashMap()
                    params["Content-Type"] = "application/json"
                    // The token is read from shared preferences each time headers are built and is
                    // sent as "Token " followed by its value.
                    val token = SharedPreferenceHelper.getInstance(applicationContext).getString("token")
                    params["Authorization"] = "Token $token"
                    return params
                }

                // IMMEDIATE puts this request ahead of lower-priority requests waiting in the same
                // queue.
                override fun getPriority(): Priority {
                    return Priority.IMMEDIATE
                }}

            // Volley's default delivery runs the listeners on the main thread, so they can touch
            // the views and window directly.
            VolleyController.getInstance(applicationContext).addToRequestQueue(jsonObjectRequest)
    }

    //on top Toolbars back button press
    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up button acts like the system back button.
        onBackPressed()
        return true
    }
}
