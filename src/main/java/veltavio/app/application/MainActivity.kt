/*
 * Runs the app's main screen: a bottom navigation bar bound to the nav host fragment, plus click
 * handlers that open search, shop, item lists, settings or a web page. On creation it reads the
 * stored user name and attaches two Firebase child listeners, one on the user's selling
 * user_details node and one on the buying node. Each new child is copied into the local database
 * through UserViewModel and then deleted remotely, so those nodes work as delivery queues. The
 * unread count observed from the same view model drives the dashboard tab badge. Logout signs out
 * of the provider recorded in preferences, then clears preferences and restarts at the login
 * screen.
 */
package veltavio.app.application

import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import androidx.navigation.ui.setupWithNavController

import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.messaging.FirebaseMessaging

import veltavio.app.application.account.Settings
import veltavio.app.application.database.AppUtils
import veltavio.app.application.database.entity.UserEntity
import veltavio.app.application.database.viewmodel.UserViewModel
import veltavio.app.application.datamodels.User
import veltavio.app.application.detail.SearchDetail
import veltavio.app.application.providers.SharedPreferenceHelper
import veltavio.app.application.shop.Shop
import veltavio.app.application.ui.sell.LikedItems
import veltavio.app.application.ui.sell.SellingItems

class MainActivity : AppCompatActivity() {


    /**
     * Set in onCreate and used again in onDestroy to detach its listener, so it must stay the same
     * reference for the activity's lifetime.
     */
    var sellingUserDetails: DatabaseReference? = null
    var buyingUserDetails: DatabaseReference? = null

    /**
     * Assigned in onCreate before the badge observer and both listeners are set up; all of them
     * dereference it with !!.
     */
    private var mUserViewModel: UserViewModel? = null

    /**
     * Kept so onDestroy can pass the same listener instance to removeEventListener, since a new
     * object would detach nothing.
     */
    private var sellingUserDetailsListener: ChildEventListener? = null
    private var buyingUserDetailsListener: ChildEventListener? = null


    private lateinit var mGoogleSignInClient: GoogleSignInClient
    /**
     * Used as a path segment in both Firebase references and stored as the owner of every inserted
     * entry.
     */
    private lateinit var pseudo_username: String


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)


        // The "user_name" preference is cleared on logout; Firebase child() rejects segments
        // holding characters such as '.', '#', '$', '[' or ']'.
        pseudo_username = SharedPreferenceHelper.getInstance(this).getString("user_name")

        /////google auth for android /////////////////////////////////////////////////////
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode(getString(R.string.client_id))
                .requestEmail()
                .build()

        // The client is kept so logout can call signOut when preferences mark a Google sign-in.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso)



        val navView: BottomNavigationView = findViewById(R.id.nav_view)



        // Both the unchecked and checked states map to the same color, so a label keeps its color
        // when its tab is selected.
        val colorState = ColorStateList(arrayOf(
                intArrayOf(-android.R.attr.state_checked), // unchecked
                intArrayOf(android.R.attr.state_checked)  // checked
        ), intArrayOf(
                Color.parseColor("#707070"),
                Color.parseColor("#707070")
        )
        )
        navView.itemTextColor = colorState

        val navController = findNavController(R.id.nav_host_fragment)
        // Reads the same preference key as pseudo_username; it selects whose unread count drives
        // the badge.
        val user_name = SharedPreferenceHelper.getInstance(this).getString("user_name")

        // Ties tab selection to the navigation graph, so a menu item navigates to the destination
        // with the same id.
        navView.setupWithNavController(navController)


        //enable ViewModel
        mUserViewModel = ViewModelProvider(this).get(UserViewModel::class.java)


        //Get unread messages count from local backend


        val badge = navView.getOrCreateBadge(R.id.navigation_dashboard)
        // The observer follows this activity's lifecycle; a count of 0 hides the badge, and a
        // count of 3 shows it with 3.
        mUserViewModel!!.Unread(user_name).observe(
                this,
                Observer<Int> { number ->
                    badge.number = number
                    badge.isVisible = number >= 1
                })

        // Resolves to v1/users/<user name>/selling/user_details, where each child holds one
        // conversation summary.
        sellingUserDetails = FirebaseDatabase.getInstance()
                .reference
                .child("v1")
                .child("users")
                .child(pseudo_username)
                .child("selling")
                .child("user_details")

        sellingUserDetailsListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, s: String?) {

                //Insert  received message  alert to local backend as pointer

                val user = UserEntity()
                // Maps the snapshot onto User by field name before copying the fields onto the
                // local entity.
                val item = dataSnapshot.getValue(User::class.java)!!
                user.id = item.id
                user.last_message = item.last_message
                user.name = item.name
                user.photo = item.photo
                user.setUnread_count(item.unread_count.toInt())

                user.username = item.username
                // The timestamp is the local import time, not a value taken from the snapshot.
                user.setcreatedAts(AppUtils.getCurrentDateTime())
                // The inbox tag separates selling rows from buying rows in the local table; the
                // buying listener writes "buying".
                user.setInbox("selling")
                user.setOwner(pseudo_username)


                // The insert comes before the remote delete, so if the app stops in between, the
                // entry is delivered again on the next attach instead of being lost.
                mUserViewModel!!.insert(user)
                val key = dataSnapshot.key!!

                // This path must match the one sellingUserDetails listens on, or the entry stays
                // and is re-read on the next attach.
                FirebaseDatabase.getInstance()
                        .reference
                        .child("v1")
                        .child("users")
                        .child(pseudo_username)
                        .child("selling")
                        .child("user_details")
                        .child(key)
                        .removeValue()

            }

            // Only additions matter here; the removals caused by the delete above, and any edits,
            // are ignored.
            override fun onChildChanged(dataSnapshot: DataSnapshot, s: String?) {}
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
            override fun onChildMoved(dataSnapshot: DataSnapshot, s: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        // Firebase first calls onChildAdded for every child already present, so entries that piled
        // up while the app was closed are imported too.
        sellingUserDetails!!.addChildEventListener(sellingUserDetailsListener!!)


        // Uses the same scheme as the selling node under buying; the two listeners differ only in
        // path and inbox tag.
        buyingUserDetails = FirebaseDatabase.getInstance()
                .reference
                .child("v1")
                .child("users")
                .child(pseudo_username)
                .child("buying")
                .child("user_details")

        buyingUserDetailsListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, s: String?) {

                //Insert  received message  alert to local backend as pointer

                val user = UserEntity()
                val item = dataSnapshot.getValue(User::class.java)!!
                user.id = item.id
                user.last_message = item.last_message
                user.name = item.name
                user.photo = item.photo
                user.setUnread_count(item.unread_count.toInt())

                user.username = item.username
                user.setcreatedAts(AppUtils.getCurrentDateTime())
                user.setInbox("buying")
                user.setOwner(pseudo_username)


                mUserViewModel!!.insert(user)
                val key = dataSnapshot.key!!

                // Deletes the imported child from the exact path this listener watches.
                FirebaseDatabase.getInstance()
                        .reference
                        .child("v1")
                        .child("users")
                        .child(pseudo_username)
                        .child("buying")
                        .child("user_details")
                        .child(key)
                        .removeValue()

            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, s: String?) {}
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
            override fun onChildMoved(dataSnapshot: DataSnapshot, s: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        buyingUserDetails!!.addChildEventListener(buyingUserDetailsListener!!)


    }

    /**
     * Setting each title back as a plain String drops any spans on it, such as the underline added
     * by underlineMenuItem.
     */
    private fun removeItemsUnderline(bottomNavigationView: BottomNavigationView) {

        for (i in 0 until bottomNavigationView.menu.size()) {
            val menuItem = bottomNavigationView.menu.getItem(i)
            val title = menuItem.title.toString()
            menuItem.title = title
        }

    }

    private fun underlineMenuItem(menuItem: MenuItem) {
        val title = menuItem.title
        val spanString = SpannableString(title)
        // The span runs from index 0 to the title's length, so every character is underlined; an
        // empty title gets an empty span.
        spanString.setSpan(UnderlineSpan(), 0, spanString.length, 0)
        menuItem.title = spanString
    }

    /**
     * This is the final logout step for every provider: unsubscribing from the topic named after
     * the user stops its pushes.
     */
    fun logout_process_final() {
        val user_name = SharedPreferenceHelper.getInstance(applicationContext).getString("user_name")

        FirebaseMessaging.getInstance().unsubscribeFromTopic(user_name)
                .addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        // A failed unsubscribe only shows this toast; clearing preferences and
                        // opening the login screen still happen afterwards.
                        Toast.makeText(applicationContext, "Check your internet connection", Toast.LENGTH_SHORT).show()
                    }
                    SharedPreferenceHelper.getInstance(applicationContext).clear()

                    val intent = Intent(applicationContext, LoginActivity::class.java)
                    // NEW_TASK together with CLEAR_TASK drops this activity and the rest of the
                    // back stack, so Back cannot return to signed-in screens.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                }

    }


    fun logout(view: View) {


        AlertDialog.Builder(this)
                .setTitle("Logout Confirmation")
                .setMessage("Are you sure you want to logout?")

                // Specifying a listener allows you to take an action before dismissing the dialog.
                // The dialog is automatically dismissed when a dialog button is clicked.
                .setPositiveButton(android.R.string.yes, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {

                        // Google is checked before Facebook, so it wins if both flags are set.
                        // Google sign-out is asynchronous, so the final step runs in its
                        // completion listener.
                        if (SharedPreferenceHelper.getInstance(this@MainActivity).getBoolean("google_sign_in")) {
                            mGoogleSignInClient.signOut()
                                    .addOnCompleteListener(this@MainActivity, OnCompleteListener<Void?> {
                                        logout_process_final()
                                    })
                        } else if (SharedPreferenceHelper.getInstance(this@MainActivity).getBoolean("facebook_sign_in")) {

                            // LoginManager.logOut returns at once, so the final step can follow
                            // directly.
                            LoginManager.getInstance().logOut()

                            logout_process_final()
                        } else {
                            logout_process_final()
                        }


                    }
                })

                // A null listener allows the button to dismiss the dialog and take no further action.
                .setNegativeButton(android.R.string.no, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show()


    }

    /**
     * Each category handler opens SearchDetail with an empty search term and a fixed category
     * label.
     */
    fun car(view: View) {

        val intent = Intent(this, SearchDetail::class.java)
        intent.putExtra("term", "")
        intent.putExtra("category", "Cars")

        startActivity(intent)
    }

    fun properties(view: View) {
        val intent = Intent(this, SearchDetail::class.java)
        intent.putExtra("term", "")
        intent.putExtra("category", "Properties")

        startActivity(intent)
    }

    fun electronics(view: View) {
        val intent = Intent(this, SearchDetail::class.java)
        intent.putExtra("term", "")
        intent.putExtra("category", "Consumer Electronic Goods")

        startActivity(intent)
    }

    fun fashion(view: View) {

        val intent = Intent(this, SearchDetail::class.java)
        intent.putExtra("term", "")
        intent.putExtra("category", "Fashion and Beauty")
        startActivity(intent)
    }

    /**
     * Unlike the other category handlers, this one opens Shop, while still passing the same term
     * and category extras.
     */
    fun other(view: View) {
        val intent = Intent(this, Shop::class.java)
        intent.putExtra("term", "")
        intent.putExtra("category", "Other")
        startActivity(intent)

    }

    fun appliances(view: View) {

        val intent = Intent(this, SearchDetail::class.java)
        intent.putExtra("term", "")
        intent.putExtra("category", "Appliances")
        startActivity(intent)
    }

    fun liked_items(view: View) {


        startActivity(Intent(this, LikedItems::class.java))
    }

    fun selling_items(view: View) {

        startActivity(Intent(this, SellingItems::class.java))
    }

    /**
     * This Settings is the app's account screen class from the import, not
     * android.provider.Settings.
     */
    fun account(view: View) {

        startActivity(Intent(this, Settings::class.java))
    }

    /**
     * Hands the address to any app that handles ACTION_VIEW for it, such as a browser.
     */
    fun brand(view: View) {
        val url = "https://shopsite.example/create_shop"
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(url)
        startActivity(i)

    }


    override fun onDestroy() {
        super.onDestroy()

        // Detaching stops the listeners from importing and deleting remote entries after the
        // activity is gone; onCreate sets both fields, so the !! holds.
        sellingUserDetails!!.removeEventListener(sellingUserDetailsListener!!)
        buyingUserDetails!!.removeEventListener(buyingUserDetailsListener!!)
    }


}
