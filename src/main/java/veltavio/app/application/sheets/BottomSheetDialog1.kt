/*
 * Shows a bottom sheet of actions for one item whose id and title come in through the fragment
 * arguments "key" and "name". View, edit and status each open another screen for that id and then
 * close the sheet. Delete posts the id to the server through the shared Volley queue and, on
 * success, asks the hosting SellingItems screen to reload its list. The id and name are read once
 * in onCreateView and kept in fields, so the click handlers and delete_item use the same values.
 * host_activity is also set there, so delete_item can only run after the view exists.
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
import veltavio.app.application.ui.sell.EditActivity
import veltavio.app.application.ui.sell.SellingItems
import veltavio.app.application.ui.sell.Status_Item

import org.json.JSONObject

class BottomSheetDialog1 : BottomSheetDialogFragment() {

    /**
     * Item id from the "key" argument; it is passed as "item_id" to the edit and status screens
     * and sent in the delete request body.
     */
    private var id : String? = ""
    /**
     * Item title from the "name" argument, passed on to the status screen as "item_name".
     */
    private var name : String? = ""
    /**
     * Inflated root view; the delete error toasts take their context from it.
     */
    private lateinit var v: View
    private lateinit var host_activity: FragmentActivity

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // requireArguments() throws IllegalStateException if the sheet was shown without an
        // arguments bundle, while a missing "key" only leaves id null.
        id = requireArguments().getString("key")
        name = arguments?.getString("name")
        v = inflater.inflate(R.layout.bottom_sheet_layout1, container, false)

        val viewItem = v.findViewById<TextView>(R.id.view_item)
        val editItem = v.findViewById<TextView>(R.id.edit_item)
        val statusItem = v.findViewById<TextView>(R.id.buy_item)
        val itemTitle = v.findViewById<TextView>(R.id.item_title)
        itemTitle.text = arguments?.getString("name")

        val deleteItem = v.findViewById<TextView>(R.id.delete_item)

        viewItem.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // create an intent
                val intent = Intent(viewItem.context, DetailActivity::class.java)

                // DetailActivity gets the id wrapped in a JSON string under "detail_activity",
                // e.g. {"id":"42"}, unlike the plain "item_id" extra used by the edit and status
                // screens.
                val idObject = JSONObject()
                idObject.put("id", arguments?.getString("key"))
                intent.putExtra("detail_activity", idObject.toString())
                viewItem.context.startActivity(intent)
                dismiss()
            }

        })

        editItem.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                val intent = Intent(viewItem.context, EditActivity::class.java)

                intent.putExtra("item_id", id)

                startActivity(intent)
                dismiss()
            }

        })

        // The activity is kept here because the delete response arrives after dismiss(), when this
        // fragment may no longer be attached and activity can be null.
        host_activity = requireActivity()
        statusItem.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                val intent = Intent(viewItem.context, Status_Item::class.java)

                intent.putExtra("item_id", id)
                intent.putExtra("item_name", name)

                startActivity(intent)
                dismiss()
            }

        })

        deleteItem.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {

                // delete_item() runs before dismiss() because it reads the URL with getString and
                // the queue with activity, and both need the fragment to still be attached.
                Toast.makeText(activity, "Deleting Item..", Toast.LENGTH_SHORT).show()
                delete_item()
                dismiss()

            }

        })



        return v
    }


    /**
     * Sends a POST whose JSON body is {"item_id": id}; an id of "42" gives {"item_id":"42"}, and a
     * null id becomes the text "null" through toString(). On success the host activity is cast to
     * SellingItems and refreshMyData() reloads the list; on failure a toast is chosen by the
     * Volley error class.
     */
    fun delete_item ()
    {

        val url: String = getString(R.string.delete_item_url)
        val params: MutableMap<String, String> = HashMap()
        params["item_id"] = id.toString()
        val jsonObjectRequest: JsonObjectRequest = object : JsonObjectRequest(
            Method.POST, url, JSONObject(params),
            Response.Listener { response ->

                (host_activity as? SellingItems)!!.refreshMyData()

            },
            Response.ErrorListener { error ->
                if (error is TimeoutError || error is NoConnectionError) {
                    Toast.makeText(v.context, "Check your internet connection", Toast.LENGTH_SHORT).show()
                } else if (error is AuthFailureError) {
                    Toast.makeText(v.context, "Check your internet connection", Toast.LENGTH_SHORT).show()
                    //Error indicating that there was an Authentication Failure while performing the request
                } else if (error is ServerError) {
                    Toast.makeText(v.context, "Check your internet connection", Toast.LENGTH_SHORT).show()
                    //Indicates that the server responded with an error response
                } else if (error is NoConnectionError) {
                    Toast.makeText(v.context, "No internet connection", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(v.context, "Check your internet connection", Toast.LENGTH_SHORT).show()
                }

            }) {

            // IMMEDIATE lets the queue dispatch this request ahead of lower-priority requests that
            // are already waiting.
            override fun getPriority(): Priority {
                return Priority.IMMEDIATE
            }

            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String>? {
                // Volley calls getHeaders when the request is sent, which can be after the sheet
                // is gone, so the token is read through host_activity rather than the fragment's
                // own context.
                val headers: MutableMap<String, String> = HashMap()

                headers["Content-Type"] = "application/json"
                headers["Authorization"] = "Token " + SharedPreferenceHelper.getInstance(host_activity).getString("token")

                return headers
            }

        }

        // Add the request to the RequestQueue.
        VolleyController.getInstance(activity).addToRequestQueue(jsonObjectRequest)
    }



}
