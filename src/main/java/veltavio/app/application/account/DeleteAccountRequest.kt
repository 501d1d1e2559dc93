/*
 * Builds the account-deletion call as a Volley JSON request whose headers carry the login token
 * saved in shared preferences, which are read through the Settings screen's application context.
 */
package veltavio.app.application.account

import com.android.volley.AuthFailureError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import veltavio.app.application.providers.SharedPreferenceHelper
import org.json.JSONObject

class DeleteAccountRequest (private val settings: Settings, requestUrl: String, method: Int, url: String, body: JSONObject,
                     listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener):
    JsonObjectRequest(method, url, body, listener, errorListener) {

    @Throws(AuthFailureError::class)
    override fun getHeaders(): MutableMap<String, String> {
        //header params
        val hashMap = HashMap<String, String>()
        hashMap.put("Content-Type", "application/json")
        // The header value is "Token " followed by the stored token; Settings clears these
        // preferences only after a successful response, so the token is still present when this
        // runs.
        hashMap.put("Authorization", "Token " + SharedPreferenceHelper.getInstance(settings.applicationContext).getString("token"))
        return hashMap
    }

    override fun getPriority(): Request.Priority {
        return Request.Priority.NORMAL
    }

}
