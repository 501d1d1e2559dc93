/*
 * onCreateView reads the arguments, inflates the sheet and wires its two rows. The view row opens
 * DetailActivity with the item id, and the unlike row sends a Volley POST through unlike_item.
 * Both rows dismiss the sheet after acting. The request's callbacks use host_activity, which is
 * captured in onCreateView, rather than the fragment. On success the host is cast to LikedItems,
 * so the sheet works only when that activity hosts it.
 */
package veltavio.app.application.sheets

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

import com.android.volley.AuthFailureError
import com.android.volley.NoConnectionError
import com.android.volley.Response
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import java.util.HashMap

import veltavio.app.application.R
import veltavio.app.application.detail.DetailActivity
import veltavio.app.application.network.VolleyController
import veltavio.app.application.providers.SharedPreferenceHelper
import veltavio.app.application.ui.sell.LikedItems

import org.json.JSONObject

/**
 * Action sheet for one liked item, offering view and unlike. It expects the arguments "key" for
 * the item id and "name" for the title, and is shown from LikedItems.
 */
class BottomSheetDialog : BottomSheetDialogFragment() {

    /**
     * Set from the arguments in onCreateView; a missing key leaves null.
     */
    private var id: String? = ""
    private var name: String? = ""
    private lateinit var v: View
    private lateinit var host_activity: FragmentActivity

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // requireArguments throws when the fragment was created without an arguments bundle, so
        // callers must always set one.
        id = requireArguments().getString("key")
        name = arguments?.getString("name")
        v = inflater.inflate(R.layout.bottom_sheet_liked, container, false)

        val itemTitle = v.findViewById<TextView>(R.id.liked_sheet_title)
        val viewItem = v.findViewById<TextView>(R.id.liked_sheet_view)
        val unlikeItem = v.findViewById<TextView>(R.id.liked_sheet_unlike)
        itemTitle.text = name

        viewItem.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // The detail screen gets the id wrapped in JSON under "detail_activity", e.g.
                // {"id":"42"}.
                val intent = Intent(viewItem.context, DetailActivity::class.java)
                val idObject = JSONObject()
                idObject.put("id", id)
                intent.putExtra("detail_activity", idObject.toString())
                viewItem.context.startActivity(intent)
                // Dismissing after startActivity closes the sheet, so it is gone when the user
                // comes back from the detail screen.
                dismiss()
            }
        })

        // The host is kept here because the unlike response arrives after dismiss(), when this
        // fragment is no longer attached.
        host_activity = requireActivity()

        unlikeItem.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // unlike_item runs before dismiss(), while the fragment is still attached; its
                // getString call relies on that.
                Toast.makeText(host_activity, "Unliking item..", Toast.LENGTH_SHORT).show()
                unlike_item()
                dismiss()
            }
        })

        return v
    }

    /**
     * Posts {"item_id": id} to unlike with the stored token and, on success, has the host
     * LikedItems reload its list. Failures only show a toast.
     */
    fun unlike_item() {
        val url: String = getString(R.string.unlike)
        // Turned into the JSON body below; the id is always sent as a string.
        val params: MutableMap<String, String> = HashMap()
        params["item_id"] = id.toString()
        // The body, URL and listeners are fixed when the request is built. The headers are read
        // only when Volley sends it, so the token is the one stored at that moment.
        val jsonObjectRequest: JsonObjectRequest = object : JsonObjectRequest(
            Method.POST, url, JSONObject(params),
            Response.Listener { response ->

                (host_activity as LikedItems).refreshMyData()

            },
            Response.ErrorListener { error ->
                if (error is TimeoutError || error is NoConnectionError) {
                    // Timeouts and lost connections share one message. Auth and server errors show
                    // Volley's own error text.
                    Toast.makeText(host_activity, "Check your internet connection", Toast.LENGTH_SHORT).show()
                } else if (error is AuthFailureError) {
                    Toast.makeText(host_activity, error.toString(), Toast.LENGTH_SHORT).show()
                } else if (error is ServerError) {
                    Toast.makeText(host_activity, error.toString(), Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(host_activity, "Something went wrong", Toast.LENGTH_SHORT).show()
                }
            }) {

            // IMMEDIATE lets this request go ahead of lower-priority requests waiting in the same
            // queue.
            override fun getPriority(): Priority {
                return Priority.IMMEDIATE
            }

            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String>? {
                val headers: MutableMap<String, String> = HashMap()
                headers["Content-Type"] = "application/json"
                // The header is "Token " plus the stored value, e.g. "Token abc123". It is read
                // through host_activity because the fragment may be detached by the time Volley
                // asks for headers.
                headers["Authorization"] = "Token " + SharedPreferenceHelper.getInstance(host_activity).getString("token")
                return headers
            }
        }

        // The queue is also reached through host_activity, so nothing in the request needs the
        // fragment after dismiss.
        VolleyController.getInstance(host_activity).addToRequestQueue(jsonObjectRequest)
    }
}
