/*
 * Turns a failed reset request into feedback on the form. The branches are tested in order and the
 * first match wins. Every branch hides the spinner and clears the touch-blocking flag that
 * reset_password set, then shows either a toast or an OK dialog.
 */
package veltavio.app.application.password

import android.view.View
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.android.volley.AuthFailureError
import com.android.volley.NoConnectionError
import com.android.volley.Response
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError

class ResetPasswordErrorListener(private val form : PasswordResetForm) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        // Timeouts and missing connectivity share the connection toast.
        if (error is TimeoutError || error is NoConnectionError) {
            form.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            form.loading.visibility = View.GONE
            Toast.makeText(form, "Check your internet connection", Toast.LENGTH_SHORT).show()
        } else if (error is AuthFailureError) {
            form.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            form.loading.visibility = View.GONE
            // The dialog is built on the activity rather than the application context because it
            // must attach to a visible window.
            val dialogBuilder = AlertDialog.Builder(form)
            dialogBuilder.setTitle("Wrong Credentials")
                .setMessage("Type them carefully")
            dialogBuilder.setPositiveButton("OK") { dialog, which -> Toast.makeText(form.applicationContext, "", Toast.LENGTH_SHORT).show() }
            dialogBuilder.show()
        } else if (error is ServerError) {
            form.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            form.loading.visibility = View.GONE
            val dialogBuilder = AlertDialog.Builder(form)
            dialogBuilder.setTitle("Wrong Credentials")
                .setMessage("Type them carefully")
            dialogBuilder.setPositiveButton("OK") { dialog, which -> }
            dialogBuilder.show()
        } else if (error is NoConnectionError) {
            form.loading.visibility = View.GONE
            form.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            Toast.makeText(form, "No internet connection", Toast.LENGTH_SHORT).show()
        } else {
            form.loading.visibility = View.GONE
            form.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            Toast.makeText(form, "Something went wrong", Toast.LENGTH_SHORT).show()
        }
    }
}
