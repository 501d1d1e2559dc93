/*
 * Sends the reset as a JSON POST that carries only a Content-Type header and is marked IMMEDIATE,
 * the highest Volley priority.
 */
package veltavio.app.application.password

import com.android.volley.AuthFailureError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest

import java.util.HashMap

import org.json.JSONObject

class ResetPasswordRequest(private val form : PasswordResetForm, private val url: String, private val jsonObject : JSONObject,
                           method: Int, requestUrl: String, jsonRequest: JSONObject, listener: Response.Listener<JSONObject>?, errorListener: Response.ErrorListener?
) : JsonObjectRequest(method, requestUrl, jsonRequest, listener, errorListener) {
    @Throws(AuthFailureError::class)
    override fun getHeaders(): Map<String, String> {
        val headers: MutableMap<String, String> = HashMap()
        headers["Content-Type"] = "application/json"
        return headers
    }

    override fun getPriority(): Request.Priority {
        // The request queue takes higher-priority requests first, so this one is dispatched ahead
        // of any waiting requests of lower priority.
        return Request.Priority.IMMEDIATE
    }
}
