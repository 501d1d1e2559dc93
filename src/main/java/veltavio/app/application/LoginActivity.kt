/*
 * Signs the user in by one of three routes: the username and password form, Google, or Facebook.
 * Each route ends in a JSON POST to a URL taken from string resources, sent through the
 * VolleyController queue. On success the response's "key" field is stored as "token" in
 * SharedPreferenceHelper, and SetupScreen is started as a fresh task. While a request is pending,
 * the spinner shows and the window ignores touches; each error branch undoes both. Google and
 * Facebook results come back through onActivityResult, which needs the callback manager and Google
 * client that onCreate builds.
 */
package veltavio.app.application

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.android.volley.AuthFailureError
import com.android.volley.NoConnectionError
import com.android.volley.Response
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.android.material.textfield.TextInputEditText

import veltavio.app.application.network.VolleyController
import veltavio.app.application.password.PasswordResetForm
import veltavio.app.application.providers.SharedPreferenceHelper
import veltavio.app.application.ui.signup.SignupActivity

import org.json.JSONException
import org.json.JSONObject

import java.io.UnsupportedEncodingException
import java.util.HashMap

/**
 * The login, signup and forgot_password methods take a single View argument, the signature Android
 * needs for click handlers named by a layout's onClick attribute.
 */
class LoginActivity : AppCompatActivity() {
    private lateinit var username: EditText
    private lateinit var password: TextInputEditText
    private lateinit var login: Button
    private lateinit var loading: ProgressBar
    private lateinit var google_sign_In: TextView
    /**
     * Stays null until onCreate creates it, so the safe call in onActivityResult drops any result
     * that arrives before then.
     */
    private var callbackManager: CallbackManager? = null

    /**
     * A single constant serves both signIn, which starts the Google intent with it, and
     * onActivityResult, which matches on it; any other request code is handed to the Facebook
     * callback manager.
     */
    private val RC_SIGN_IN = 3
    val TAG = "google-error-kho"
    /**
     * Assigned in onCreate; calling signIn before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mGoogleSignInClient: GoogleSignInClient

    @SuppressLint("ResourceAsColor")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads the stored flag and treats a missing value as false; when it is true, MainActivity
        // is opened and this activity is finished.
        if (SharedPreferenceHelper.getInstance(applicationContext).getBoolean("is_logged_in", false)) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
        // This runs before setContentView because the layout being inflated holds the Facebook
        // LoginButton looked up below.
        FacebookSdk.sdkInitialize(applicationContext)
        setContentView(R.layout.activity_login2)
        // The manager has to exist before registerCallback, because the Facebook result reaches
        // the callback below only when onActivityResult forwards it to this manager.
        callbackManager = CallbackManager.Factory.create()
        val loginButton = findViewById<LoginButton>(R.id.login_button)
        loginButton.registerCallback(
            callbackManager,
            object : FacebookCallback<LoginResult?> {
                override fun onSuccess(loginResult: LoginResult?) {
                    Toast.makeText(applicationContext, "success logged in", Toast.LENGTH_SHORT).show()
                    if (loginResult != null) {
                        Log.w(TAG, "facebook success")
                    }
                    // The raw Facebook access token string is sent to access_token_fb, which
                    // trades it for the server's own token.
                    access_token_fb(loginResult!!.accessToken.token)
                }

                override fun onCancel() {
                    Toast.makeText(applicationContext, "cancelled", Toast.LENGTH_SHORT).show()
                }

                override fun onError(exception: FacebookException) {
                    Toast.makeText(applicationContext, exception.toString(), Toast.LENGTH_SHORT).show()
                    Log.w(TAG, "facebook error=$exception")
                }
            })
        //sign in with google
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestServerAuthCode(getString(R.string.client_id))
            .requestEmail()
            .build()
        // Build a GoogleSignInClient with the options specified by gso
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso)
        username = findViewById(R.id.username)
        password = findViewById(R.id.password)
        login = findViewById(R.id.login)
        loading = findViewById(R.id.loading)
        google_sign_In = findViewById(R.id.google_sign_In)

        //listener
        google_sign_In.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                when (v.id) {
                    R.id.google_sign_In -> signIn()
                }
            }

        })

    }

    private fun signIn() {
        val signInIntent = mGoogleSignInClient.signInIntent
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    /**
     * Routes results by request code: RC_SIGN_IN (3) goes to the Google handler, and every other
     * code goes to the Facebook callback manager.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        } else {
            callbackManager?.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * getResult returns the account or throws ApiException. A non-null server auth code is sent on
     * to access_token. A null code starts no request, and only the toast shows.
     */
    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            val account = completedTask.getResult(ApiException::class.java)
            if (account.serverAuthCode != null) {
                access_token(account.serverAuthCode!!)
            }
            Toast.makeText(this, account.serverAuthCode, Toast.LENGTH_SHORT).show()
        } catch (e: ApiException) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.w(TAG, "signInResult:failed code=" + e.statusCode)
            // Only the numeric status code is shown to the user; the same code is logged under
            // TAG.
            Toast.makeText(this, e.statusCode.toString(), Toast.LENGTH_SHORT).show()
        }
    }

    @SuppressLint("ShowToast")
    fun parseVolleyError(error: VolleyError) {
        try {
            // Decodes the raw HTTP error body as UTF-8 text; this needs networkResponse on the
            // error.
            val message = String(error.networkResponse.data, Charsets.UTF_8)
            // only show the body if it is valid JSON
            JSONObject(message)
            val alertDialog: AlertDialog.Builder = AlertDialog.Builder(this)
            alertDialog.run {
                setTitle("Error")
                setMessage(message)
                setPositiveButton("OK") { _, _ ->
                    Toast.makeText(applicationContext, "", Toast.LENGTH_SHORT).show()
                }

                show()
            }
        } catch (e: JSONException) {
            //a malformed json response is ignored
        } catch (e: UnsupportedEncodingException) {
        }
    }

    @SuppressLint("ShowToast")
    fun login(view: View) {
        // Both fields are trimmed before the empty checks, so a field holding only spaces, such as
        // "   ", counts as empty and stops the request.
        val _username = username.text.toString().trim()
        val _password = password.text.toString().trim()
        if (TextUtils.isEmpty(_username)) {
            username.error = "Please enter your username"
            username.requestFocus()
            return
        }
        if (TextUtils.isEmpty(_password)) {
            password.error = "Please enter your password"
            password.requestFocus()
            return
        }
        // The spinner and the touch block stay on until a listener finishes; the touch block keeps
        // a second tap from queuing a duplicate request.
        loading.visibility = View.VISIBLE
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        val url = getString(R.string.LoginUrl)
        val params: MutableMap<String, String> = HashMap()
        // The username is sent trimmed, as signup sends it; the password is sent as typed. The
        // trimming above also decides whether a field counts as empty.
        params["username"] = _username
        params["password"] = password.text.toString()
        // The map becomes the request body {"username": ..., "password": ...}.
        val jsonObject = JSONObject(params)

        val jsonObjectRequest: JsonObjectRequest =
            object : JsonObjectRequest(Method.POST, url, jsonObject, Response.Listener { response ->
                SharedPreferenceHelper.getInstance(applicationContext)
                    .put("token", response.get("key").toString())
                loading.visibility = View.GONE
                val intent = Intent(this, SetupScreen::class.java)
                // CLEAR_TASK with NEW_TASK removes this activity's task, so the touch block is
                // never cleared on the success path.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)

            }, Response.ErrorListener { error ->
                if (error is TimeoutError || error is NoConnectionError) {
                    // Timeouts and failures to connect share one toast, and this first branch also
                    // catches every NoConnectionError.
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    loading.visibility = View.GONE
                    Toast.makeText(this, "Check your internet connection", Toast.LENGTH_SHORT)
                        .show()
                } else if (error is AuthFailureError) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    loading.visibility = View.GONE
                    val alertDialog = AlertDialog.Builder(this)
                    alertDialog.run {
                        setTitle("Wrong Credentials")
                        setMessage("Type them carefully")
                        setPositiveButton("OK") { _, _ ->
                            Toast.makeText(applicationContext, "", Toast.LENGTH_SHORT).show()
                        }
                        show()
                    }
                } else if (error is ServerError) {
                    // ServerError also covers Volley's ClientError subclass, so a 4xx other than
                    // 401 or 403, such as a 400, shows the same fixed dialog as a 5xx.
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    loading.visibility = View.GONE
                    val alertDialog = AlertDialog.Builder(this)
                    alertDialog.run {
                        setTitle("Wrong Credentials")
                        setMessage("Type them carefully")
                        setPositiveButton("OK") { _, _ ->
                        }
                        show()
                    }
                } else if (error is NoConnectionError) {
                    //Error indicating that there was a network problem. Typically thrown after some number of retries has failed
                    loading.visibility = View.GONE
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    Toast.makeText(
                        this,
                        "No internet connection",
                        Toast.LENGTH_SHORT
                    ).show()

                } else {
                    loading.visibility = View.GONE
                    //Any other error: a response that could not be parsed, or another network failure
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    // Reached by any other VolleyError, such as a ParseError when the success body
                    // is not a JSON object.
                    Toast.makeText(this, "Something went wrong", Toast.LENGTH_SHORT)
                        .show()

                }

            }) {
                // IMMEDIATE lets the queue dispatch this request ahead of lower-priority requests
                // still pending.
                override fun getPriority(): Priority {
                    return Priority.IMMEDIATE

                }

                @Throws(AuthFailureError::class)
                override fun getHeaders(): MutableMap<String, String> {
                    // The returned map is the complete set of extra headers, so any header added
                    // elsewhere for this request has to be put here too.
                    val headers = HashMap<String, String>()
                    headers["Content-Type"] = "application/json"
                    return headers
                }
            }
        // Nothing is sent until the request goes into the shared queue; the listeners above run
        // once it completes.
        VolleyController.getInstance(applicationContext).addToRequestQueue(jsonObjectRequest)
    }

    fun signup(view: View) {
        // The sign-up screen opens on top without finishing this one, so Back returns to the login
        // form.
        startActivity(Intent(this, SignupActivity::class.java))
    }

    fun forgot_password(view: View) {
        // As with signup, this activity stays in the back stack under the reset form.
        startActivity(Intent(this, PasswordResetForm::class.java))
    }

    @SuppressLint("ShowToast")
    fun access_token(key_token: String) {
        loading.visibility = View.VISIBLE
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        val url = getString(R.string.GoogleLoginUrl)
        val params: MutableMap<String, String> = HashMap()
        params["code"] = key_token
        val jsonObject = JSONObject(params)

        val jsonObjectRequest: JsonObjectRequest =
            object : JsonObjectRequest(Method.POST, url, jsonObject, Response.Listener { response ->
                SharedPreferenceHelper.getInstance(applicationContext)
                    .put("token", response.get("key").toString())
                // Records that the session came from Google, stored apart from the token under its
                // own key.
                SharedPreferenceHelper.getInstance(applicationContext)
                    .put("google_sign_in", true)
                loading.visibility = View.GONE
                val intent = Intent(this, SetupScreen::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                // The task is cleared on success just as in login, so Back cannot return to this
                // screen.
                startActivity(intent)
            }, Response.ErrorListener { error ->
                if (error is TimeoutError || error is NoConnectionError) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    loading.visibility = View.GONE
                    Toast.makeText(this, "Check your internet connection", Toast.LENGTH_SHORT)
                        .show()
                } else if (error is AuthFailureError) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    loading.visibility = View.GONE
                    // Unlike login, the 401 and 403 paths show the server's own JSON error body
                    // through parseVolleyError rather than a fixed message.
                    parseVolleyError(error)
                } else if (error is ServerError) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    loading.visibility = View.GONE
                    // 4xx and 5xx responses here also show the server's body, and only when it
                    // parses as JSON.
                    parseVolleyError(error)
                } else if (error is NoConnectionError) {
                    //Error indicating that there was a network problem. Typically thrown after some number of retries has failed
                    loading.visibility = View.GONE
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    Toast.makeText(
                        this,
                        "No internet connection",
                        Toast.LENGTH_SHORT
                    ).show()

                } else {
                    loading.visibility = View.GONE
                    //Any other error: a response that could not be parsed, or another network failure
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    // A response that cannot be parsed, or any other failure, ends in this generic
                    // toast after the spinner and touch block are cleared.
                    Toast.makeText(this, "Something went wrong", Toast.LENGTH_SHORT)
                        .show()

                }

            }) {
                override fun getPriority(): Priority {
                    // Same priority as the password login, so a social sign-in is not queued
                    // behind other pending requests.
                    return Priority.IMMEDIATE

                }

                @Throws(AuthFailureError::class)
                override fun getHeaders(): MutableMap<String, String> {
                    // Only Content-Type is sent; the Google code travels in the JSON body, not in
                    // a header.
                    val headers = HashMap<String, String>()
                    headers["Content-Type"] = "application/json"
                    return headers
                }
            }
        // Queued on the same shared queue as the other two sign-in requests.
        VolleyController.getInstance(applicationContext).addToRequestQueue(jsonObjectRequest)
    }

    @SuppressLint("ShowToast")
    fun access_token_fb(key_token: String) {
        loading.visibility = View.VISIBLE
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        val url = getString(R.string.FacebookLoginUrl)
        val params: MutableMap<String, String> = HashMap()
        params["access_token"] = key_token
        val jsonObject = JSONObject(params)

        val jsonObjectRequest: JsonObjectRequest =
            object : JsonObjectRequest(Method.POST, url, jsonObject, Response.Listener { response ->
                SharedPreferenceHelper.getInstance(applicationContext)
                    .put("token", response.get("key").toString())
                // Marks the session as coming from Facebook, alongside the token saved just above.
                SharedPreferenceHelper.getInstance(applicationContext)
                    .put("facebook_sign_in", true)
                loading.visibility = View.GONE
                val intent = Intent(this, SetupScreen::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                // As with the other two routes, success clears the task and opens SetupScreen.
                startActivity(intent)
            }, Response.ErrorListener { error ->
                if (error is TimeoutError || error is NoConnectionError) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    loading.visibility = View.GONE
                    Toast.makeText(this, "Check your internet connection", Toast.LENGTH_SHORT)
                        .show()
                } else if (error is AuthFailureError) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    loading.visibility = View.GONE
                    // The server's JSON error text, if there is any, is shown in the "Error"
                    // dialog through parseVolleyError.
                    parseVolleyError(error)
                } else if (error is ServerError) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    loading.visibility = View.GONE
                    // Any other HTTP error status also goes through parseVolleyError; a body that
                    // is not JSON leaves the user with no message.
                    parseVolleyError(error)
                } else if (error is NoConnectionError) {
                    //Error indicating that there was a network problem. Typically thrown after some number of retries has failed
                    loading.visibility = View.GONE
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    Toast.makeText(
                        this,
                        "No internet connection",
                        Toast.LENGTH_SHORT
                    ).show()

                } else {
                    loading.visibility = View.GONE
                    //Any other error: a response that could not be parsed, or another network failure
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    // Other failures clear the spinner and the touch block, then show a generic
                    // toast.
                    Toast.makeText(this, "Something went wrong", Toast.LENGTH_SHORT)
                        .show()

                }

            }) {
                override fun getPriority(): Priority {
                    // IMMEDIATE, the same as the other two requests in this activity.
                    return Priority.IMMEDIATE

                }

                @Throws(AuthFailureError::class)
                override fun getHeaders(): MutableMap<String, String> {
                    val headers = HashMap<String, String>()
                    // Only Content-Type goes out; the Facebook token is carried in the JSON body.
                    headers["Content-Type"] = "application/json"
                    return headers
                }
            }
        // Adding the request to the queue starts the exchange; the success or error listener then
        // restores the UI or leaves this screen.
        VolleyController.getInstance(applicationContext).addToRequestQueue(jsonObjectRequest)
    }
}
