/*
 * Keeps one Volley RequestQueue per application object and hands it out through getInstance. The
 * queue is built on the application context with a HurlStack whose rewriter escapes spaces.
 * addToRequestQueue only adds a request to that queue, so every request in the app shares one
 * queue and its worker threads.
 */
package veltavio.app.application.network

import android.content.Context

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.Volley

/**
 * The app's one Volley request queue. Once made, getInstance also works with a null context, as
 * callers whose fragment or sheet has gone pass one.
 */
class VolleyController private constructor(context: Context) {

    // Spaces in a URL (category names, typed search text) are escaped as Android's own HTTP stack
    // does; the JDK's, which the test host uses, would send them raw.
    private val requestQueue: RequestQueue = Volley.newRequestQueue(context.applicationContext,
        HurlStack(HurlStack.UrlRewriter { url -> url.replace(" ", "%20") }))

    fun getRequestQueue(): RequestQueue {
        return requestQueue
    }

    fun <T> addToRequestQueue(request: Request<T>) {
        getRequestQueue().add(request)
    }

    companion object {
        private var instance: VolleyController? = null
        private var instanceContext: Context? = null

        /**
         * A new application object (as a test host makes for each test) gets a queue of its own.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context?): VolleyController {
            val appContext = context?.applicationContext
            // Once an instance exists, a null context reuses it, while a different application
            // context, compared by identity, replaces it. Example: a fragment that has gone passes
            // null and gets the current queue.
            if (instance == null || (appContext != null && appContext !== instanceContext)) {
                instance = VolleyController(appContext!!)
                instanceContext = appContext
            }
            return instance!!
        }
    }
}
