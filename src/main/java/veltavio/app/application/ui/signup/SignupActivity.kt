/*
 * Collects a sign-up form, checks its fields, and posts them as JSON with Volley to the URL in the
 * RegisterUrl string resource. onCreate must run first, because it binds every lateinit view that
 * signup and loginbutton read. signup checks each field in turn, shows the spinner, blocks touch
 * and queues one request. On success it stores the response's "key" value under "token" and opens
 * SetupScreen as a fresh task. On failure it unblocks touch, hides the spinner and shows a toast,
 * or passes the error to parseVolleyError.
 */
package veltavio.app.application.ui.signup

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NoConnectionError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest

import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

import veltavio.app.application.LoginActivity
import veltavio.app.application.R
import veltavio.app.application.SetupScreen
import veltavio.app.application.network.VolleyController
import veltavio.app.application.providers.SharedPreferenceHelper

class SignupActivity : AppCompatActivity() {

    /**
     * These are lateinit, so reading any of them before onCreate assigns it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var firstname: EditText
    private lateinit var lastname: EditText
    private lateinit var repeat_password: EditText
    private lateinit var email: EditText
    private lateinit var username: EditText
    private lateinit var password: EditText
    private lateinit var loading: ProgressBar
    private lateinit var phone_number: EditText

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)
        firstname = findViewById(R.id.firstname)
        lastname = findViewById(R.id.lastname)
        repeat_password = findViewById(R.id.repeat_password)
        email = findViewById(R.id.email)
        username = findViewById(R.id.username)
        password = findViewById(R.id.password)
        loading = findViewById(R.id.loading)
        phone_number = findViewById(R.id.phone_number)

    }

    /**
     * Called for AuthFailureError and ServerError after the spinner is hidden and touch is
     * restored. A body that is not JSON shows a short message instead of the dialog.
     */
    fun parseVolleyError(error: VolleyError){
        // The try catches only JSONException, which the JSONObject parse below throws.
        try {
            // Kotlin's String(ByteArray) decodes the response body bytes as UTF-8.
            val result = String(error.networkResponse.data)

            // Only show the dialog when the body is valid JSON
            val response = JSONObject(result)


            // The dialog shows the raw body text, not one field of it, so a body like
            // {"email":["..."]} appears exactly as received.
            val builder: AlertDialog.Builder = AlertDialog.Builder(this)
            builder.setTitle("Error")
            builder.setMessage(result)
            // AlertDialog buttons dismiss the dialog by default, so pressing OK closes it and also
            // shows a toast.
            builder.setPositiveButton("OK"){_,_ ->

                Toast.makeText(applicationContext,"",Toast.LENGTH_SHORT).show()
            }
            builder.show()
        }catch (e: JSONException){
            Toast.makeText(applicationContext, "Something went wrong", Toast.LENGTH_SHORT).show()
        }
    }




    /**
     * The checks run in a fixed order: first name, last name, email empty, email format, username,
     * password, passwords match, phone. The first failure sets that field's error, focuses it and
     * returns, so the user sees one error at a time and no request is sent.
     */
    fun signup(view: View) {
        // The trimmed copies are used by the checks below; the username and email are sent
        // trimmed too, so " bob " is sent as "bob". The lambda strips every char up to and
        // including the space at both ends.
        val first_name = firstname.text.toString().trim { it <= ' ' }
        val last_name = lastname.text.toString().trim { it <= ' ' }
        val email1 = email.text.toString().trim { it <= ' ' }
        val username2 = username.text.toString().trim { it <= ' ' }
        val password2 = password.text.toString().trim { it <= ' ' }
        val phone_number2 = phone_number.text.toString().trim { it <= ' ' }
        if (TextUtils.isEmpty(first_name)) {
            firstname.error = "Please enter your first name"
            firstname.requestFocus()
            return
        }

        if (TextUtils.isEmpty(last_name)) {
            lastname.error = "Please enter your last name"
            lastname.requestFocus()
            return
        }

        if (TextUtils.isEmpty(email1)) {
            email.error = "Please enter your email address"
            email.requestFocus()
            return
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(email1).matches()) {
            email.error = "Enter a valid email"
            email.requestFocus()
            return
        }
        if (TextUtils.isEmpty(username2)) {
            username.error = "Please enter your username"
            username.requestFocus()
            return
        }

        if (TextUtils.isEmpty(password2)) {
            password.error = "Please enter your password"
            password.requestFocus()
            return
        }

        // This compares the untrimmed texts, so "pass " and "pass" do not match. A password of
        // only spaces already failed the trimmed emptiness check above.
        if (password.text.toString() != repeat_password.text.toString()) {
            password.error = "Please enter matching passwords"
            password.requestFocus()
            return
        }

        if (TextUtils.isEmpty(phone_number2)) {
            phone_number.error = "Please enter your phone number"
            phone_number.requestFocus()
            return
        }

        // The spinner and the touch block are set only after every check has passed, so a failed
        // check leaves the screen usable.
        loading.visibility = ProgressBar.VISIBLE
        // Block touch input while the request is running
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )

        val RegisterUrl = getString(R.string.RegisterUrl)


        val params: MutableMap<String, String> = HashMap()
        params["username"] = username2
        // Both password keys take the password field's untrimmed text; the match check above makes
        // it equal to the repeat field.
        params["password1"] = password.text.toString()
        params["password2"] = password.text.toString()
        params["email"] = email1
        // First name, last name and phone number are sent as typed, including any spaces around
        // them, unlike the trimmed username and email.
        params["first_name"] = firstname.text.toString()
        params["last_name"] = lastname.text.toString()
        params["phone_number"] = phone_number.text.toString()


        // JSONObject(Map) gives one string member per key.
        var parameter = JSONObject(params)

        // The anonymous subclass exists only to override the headers and the priority; the body is
        // the JSON built from params.
        val json_request =
            object : JsonObjectRequest(Request.Method.POST, RegisterUrl, parameter,
                Response.Listener { response ->

                val sharedPreferenceHelper = SharedPreferenceHelper.getInstance(applicationContext)

                // JSONObject.get throws JSONException when the response has no "key" member, and
                // then the lines after it do not run.
                sharedPreferenceHelper.put("token", response.get("key").toString())


                    loading.visibility = ProgressBar.GONE

                    var intent = Intent(this@SignupActivity, SetupScreen::class.java)
                    // NEW_TASK with CLEAR_TASK removes this activity and everything below it, so
                    // Back from SetupScreen does not return to the sign-up form.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                },
                Response.ErrorListener { error ->
                    when (error) {
                        is TimeoutError -> {
                            // Each branch below clears the touch block and hides the spinner
                            // before it reports the error. The when picks the first type that
                            // matches.
                            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                            loading.visibility = ProgressBar.GONE
                            Toast.makeText(
                                this@SignupActivity,
                                "Check your internet connection",
                                Toast.LENGTH_SHORT
                            ).show()

                        }
                        is NoConnectionError -> {
                            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                            loading.visibility = ProgressBar.GONE
                            Toast.makeText(
                                this@SignupActivity,
                                "Check your internet connection",
                                Toast.LENGTH_SHORT
                            ).show()

                        }
                        is AuthFailureError -> {

                            // Volley raises AuthFailureError for HTTP 401 and 403 responses.
                            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                            loading.visibility = ProgressBar.GONE
                            parseVolleyError(error)
                        }
                        is ServerError -> {
                            // Volley's ClientError, used for other 4xx responses, is a subclass of
                            // ServerError. So a 400 reply to a rejected form lands here and its
                            // body goes to the dialog.
                            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                            loading.visibility = ProgressBar.GONE

                            parseVolleyError(error)
                        }
                        is NoConnectionError -> {
                            loading.visibility = ProgressBar.GONE
                            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                            Toast.makeText(
                                this@SignupActivity,
                                "No internet connection",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        else -> {
                            loading.visibility = ProgressBar.GONE
                            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                            Toast.makeText(
                                this@SignupActivity,
                                "Something went wrong",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            ) {

                // The returned map is the request's full header set, so any other header must be
                // added here.
                @Throws(AuthFailureError::class)
                override fun getHeaders(): MutableMap<String, String> {
                    val headers = HashMap<String, String>()
                    headers["Content-Type"] = "application/json"
                    return headers
                }

                override fun getPriority(): Priority {
                    // IMMEDIATE is Volley's highest priority, so the queue takes this request
                    // ahead of lower-priority ones.
                    return Priority.IMMEDIATE
                }
            }
        // The arguments are, in order, the initial timeout in milliseconds, the retry count and
        // the backoff multiplier. The last two are Volley's defaults.
        json_request.retryPolicy = DefaultRetryPolicy(
            0,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        VolleyController.getInstance(applicationContext).addToRequestQueue(json_request)
    }




    fun loginbutton(view: View) {
        // No flags are set, so this activity stays on the back stack under LoginActivity.
        startActivity(Intent(this, LoginActivity::class.java))

    }
}
