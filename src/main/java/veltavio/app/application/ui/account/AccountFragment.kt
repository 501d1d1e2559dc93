/*
 * Shows the signed-in user's display name, handle and profile picture, all read from
 * SharedPreferenceHelper each time the view is created. The picture is loaded by Glide from the
 * stored "profile_picture" URL, with an Authorization header built from the stored "token" value.
 */
package veltavio.app.application.ui.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders

import de.hdodenhof.circleimageview.CircleImageView

import veltavio.app.application.R
import veltavio.app.application.providers.SharedPreferenceHelper

class AccountFragment : Fragment() {
    private lateinit var  profile_image: CircleImageView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {



        // Inflate the layout for this fragment
        val view: View = inflater.inflate(R.layout.fragment_account, container, false)

        val username=view.findViewById<TextView>(R.id.user_name)
        val user=view.findViewById<TextView>(R.id.user)
        // The stored "user_name" gets a leading "@", so a stored value of user1 shows as @user1.
        user.text="@"+SharedPreferenceHelper.getInstance(context).getString("user_name")
        username.text=SharedPreferenceHelper.getInstance(context).getString("name")
        profile_image = view.findViewById(R.id.profile_image)
        val url=SharedPreferenceHelper.getInstance(context).getString("profile_picture")
        // LazyHeaders adds the header to the image request itself, so the server sees "Token "
        // followed by the stored token.
        val glideUrl = GlideUrl(url, LazyHeaders.Builder()
            .addHeader("Authorization","Token "+ SharedPreferenceHelper.getInstance(context).getString("token"))
            .build())
        // Glide runs only when the fragment has a context; without one the picture is not loaded.
        context?.let { Glide.with(it).load(glideUrl).into(profile_image)}

        return view
    }
}
