/*
 * Builds the suggestion URL from a string resource plus the encoded text and adds a Volley GET to
 * the app's shared queue; the caller's listeners handle the reply.
 */
package veltavio.app.application.search

import android.content.Context
import android.net.Uri

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

import veltavio.app.application.R
import veltavio.app.application.network.VolleyController

/**
 * The request behind the search box's suggestions.
 */
object ApiCall {

    /**
     * GETs product_search + "name=" + text; the listener gets the body, a JSON array of products
     * whose "name" values are the suggestions. Nothing is asked when the screen has no context any
     * more.
     */
    fun make(
        context: Context?,
        text: String,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) {
        val ctx = context ?: return
        // Uri.encode escapes spaces, "&" and other reserved characters so the typed text stays a
        // single query value, e.g. "a&b" is sent as "a%26b".
        val url = ctx.getString(R.string.product_search) + "name=" + Uri.encode(text)
        val stringRequest = StringRequest(Request.Method.GET, url, listener, errorListener)
        VolleyController.getInstance(ctx).addToRequestQueue(stringRequest)
    }
}
