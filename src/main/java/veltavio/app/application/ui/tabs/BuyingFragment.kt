/*
 * Shows the logged-in user's "buying" entries in a list, or a no-message indicator when there are
 * none. onCreateView inflates the layout, attaches a UserAdapter to the RecyclerView, reads the
 * stored user name from SharedPreferenceHelper and asks UserViewModel for two live streams keyed
 * by "buying" and that name. The list stream feeds the adapter. The count stream alone decides
 * whether the list or the indicator is visible, so both must be observed for the screen to show
 * correctly.
 */
package veltavio.app.application.ui.tabs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import veltavio.app.application.R
import veltavio.app.application.adapters.UserAdapter
import veltavio.app.application.database.entity.UserEntity
import veltavio.app.application.database.viewmodel.UserViewModel
import veltavio.app.application.providers.SharedPreferenceHelper

class BuyingFragment : Fragment() {
    private var no_Message_image: LinearLayout? = null
    private var sample_text: TextView? = null
    private var sample_text1: TextView? = null

    private val inbox: String? = null
    private val id: String? = null
    private val username: String? = null
    private var mUserViewModel: UserViewModel? = null
    private val ic_image: ImageView? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        val view = inflater.inflate(R.layout.fragment_buying, container, false)
        val recyclerView = view.findViewById<RecyclerView>(R.id.dialog_recyclerview)
        no_Message_image = view.findViewById(R.id.no_message_indicator)
        sample_text = view.findViewById(R.id.sample_text)
        sample_text1 = view.findViewById(R.id.sampletext1)


        //set adapter to the recyclerView
        val adapter = UserAdapter(context)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(context)


//value retrieved from user shared prefs!
        val user_name = SharedPreferenceHelper.getInstance(context).getString("user_name")
        //instantiate the viewmodel
        mUserViewModel = ViewModelProvider(this).get(UserViewModel::class.java)
        //observe the user list and pass every change to the adapter
        mUserViewModel!!.getUsers("buying", user_name).observe(viewLifecycleOwner, object : Observer<List<UserEntity?>?> {
            // Each emission replaces the adapter's whole list. The element type is cast from
            // nullable to non-null entities before it is handed over.
            override fun onChanged(userEntities: List<UserEntity?>?) {
                //gets called whenever we have a change
                adapter.setUsers(userEntities as List<UserEntity>?)
            }
        })
        //observes the count and shows the no-message indicator when it is below one
        mUserViewModel!!.getCount("buying", user_name).observe(viewLifecycleOwner, object : Observer<Int?> {
            override fun onChanged(count: Int?) {
                // The observer assumes a non-null count. For example, a count of 0 shows the
                // indicator and hides the list, while a count of 3 hides the indicator and shows
                // the list.
                if (count!! >= 1) {
                    no_Message_image!!.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                } else {
                    no_Message_image!!.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                }
            }
        })
        return view
    }
}
