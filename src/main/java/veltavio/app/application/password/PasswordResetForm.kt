/*
 * Lets a user ask for a password reset by email: the typed address must be non-blank before it is
 * posted as JSON to the URL in string resources through a ResetPasswordRequest on the shared
 * VolleyController queue. While the request is in flight the progress bar shows and the window
 * ignores touches. The success listener clears both and shows a dialog whose OK leads to
 * LoginActivity, while failures go to ResetPasswordErrorListener, which must undo the same two
 * changes.
 */
package veltavio.app.application.password

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Request
import com.android.volley.Response

import java.util.HashMap

import veltavio.app.application.LoginActivity
import veltavio.app.application.R
import veltavio.app.application.network.VolleyController
import veltavio.app.application.ui.signup.SignupActivity

import org.json.JSONObject

class PasswordResetForm : AppCompatActivity() {
    private lateinit var email_field : EditText
    /**
     * Internal so that ResetPasswordErrorListener can hide the spinner when a request fails.
     */
    internal lateinit var loading : ProgressBar

    /**
     * NEW_TASK together with CLEAR_TASK empties the current task, so Back from the login screen
     * does not return to this form.
     */
    val positiveButtonClick = { dialog: DialogInterface, which: Int ->
        val intent = Intent(this, LoginActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password_reset_form)
        // Both lateinit fields are set here, so the View handlers below work only once onCreate
        // has run.
        email_field = findViewById(R.id.email_address)
        loading = findViewById(R.id.loading)
    }

    fun signup(view: View) {
        startActivity(Intent(this, SignupActivity::class.java))
    }

    fun reset_password(view: View) {
        val email = email_field.text.toString().trim()
        // The check uses the trimmed text, so an input of "   " becomes "" and gets the error
        // instead of a request.
        if (TextUtils.isEmpty(email)) {
            email_field.error = "Please enter your email address"
            email_field.requestFocus()
        }
        else {
            // From here until one of the listeners runs, the spinner shows and touches are
            // ignored; every listener path must clear FLAG_NOT_TOUCHABLE or the screen stays
            // frozen.
            loading.visibility = View.VISIBLE
            // Block touches while the request is running
            this.window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )

            val url = getString(R.string.PasswordFormResetUrl)
            val params = HashMap<String, String>()
            params["email"] = email_field.text.toString()

            val jsonObject = JSONObject(params)
            // The method, second URL and second JSON object are the ones passed on to
            // JsonObjectRequest and sent.
            val resetPasswordRequest = ResetPasswordRequest(
                this,
                url,
                jsonObject,
                Request.Method.POST,
                url,
                jsonObject,
                Response.Listener { response ->
                    loading.visibility = View.GONE
                    // The form can be used again if the dialog is left with Back.
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    // Inside this lambda, this is still the activity, which the dialog needs as
                    // its context.
                    val dialogBuilder = AlertDialog.Builder(this)
                    dialogBuilder.setTitle("Email sent")
                    dialogBuilder.setMessage("Please check your email for the password reset link. Check in your spam folder as well")
                    dialogBuilder.setPositiveButton("OK", DialogInterface.OnClickListener(function = positiveButtonClick))
                    dialogBuilder.show()
                },
                ResetPasswordErrorListener(this)
            )

            // The call returns at once, and Volley later runs either the success lambda or the
            // error listener on the main thread.
            VolleyController.getInstance(applicationContext).addToRequestQueue(resetPasswordRequest)
        }
    }
}
