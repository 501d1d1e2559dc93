/*
 * Mirrors the buying tab for "selling" entries. The layout is inflated, a UserAdapter1 list is
 * attached to the RecyclerView, and the user name stored in SharedPreferenceHelper is passed with
 * "selling" to UserViewModel. One LiveData stream pushes the entity list into the adapter, and a
 * second carries the count that switches between the list and the no-message indicator. The two
 * observers are independent, so visibility follows the count stream rather than the size of the
 * list the adapter holds.
 */
package veltavio.app.application.ui.tabs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import veltavio.app.application.R
import veltavio.app.application.adapters.UserAdapter1
import veltavio.app.application.database.entity.UserEntity
import veltavio.app.application.database.viewmodel.UserViewModel
import veltavio.app.application.providers.SharedPreferenceHelper

class SellingMessageFragment : Fragment() {
    private var no_Message_image: LinearLayout? = null
    private var sample_text: TextView? = null
    private var sample_text1: TextView? = null

    private var inbox: String? = null
    private val id: String? = null
    private val username: String? = null
    private var mUserViewModel: UserViewModel? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view is inflated without attaching it, since the fragment manager places the
        // returned view into container.
        val view = inflater.inflate(R.layout.fragment_selling_message, container, false)
        val recyclerView = view.findViewById<RecyclerView>(R.id.dialog_recyclerview)
        no_Message_image = view.findViewById<LinearLayout>(R.id.no_message_indicator)
        sample_text = view.findViewById<TextView>(R.id.sample_text)
        sample_text1 = view.findViewById<TextView>(R.id.sampletext1)

        //set adapter to the recyclerView
        val adapter = UserAdapter1(context)
        recyclerView.setAdapter(adapter)
        recyclerView.setLayoutManager(LinearLayoutManager(context))

        //value retrieved from user shared prefs!
        val user_name: String? = SharedPreferenceHelper.getInstance(context).getString("user_name")
        // The view model is scoped to this fragment, and both observers below are tied to
        // viewLifecycleOwner, so updates stop once the fragment's view is destroyed.
        mUserViewModel = ViewModelProvider(this).get(UserViewModel::class.java)
        //observe the user list and pass every change to the adapter
        mUserViewModel!!.getUsers("selling",user_name)
            .observe(viewLifecycleOwner,  object : Observer<List<UserEntity?>?> {
                // Every change replaces the adapter's whole list, after the nullable element type
                // is cast to non-null entities.
                override fun onChanged(userEntities: List<UserEntity?>?) {
                    //gets called whenever we have a change
                    adapter.setUsers(userEntities as List<UserEntity>?)
                }
            })

//observes the count and shows the no-message indicator when it is below one
        mUserViewModel!!.getCount("selling",user_name)
            .observe(viewLifecycleOwner, object : Observer<Int?> {
                override fun onChanged(count: Int?) {
                    // With a count of 0 the indicator is shown and the list is hidden. Any count
                    // of 1 or more does the opposite. The count must be non-null here.
                    if (count!! >= 1){
                        no_Message_image!!.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE

                    }
                    else{
                        no_Message_image!!.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE

                    }

                }
            })


        return view
    }
}
