package veltavio.app.application.chat

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.stfalcon.chatkit.messages.MessageInput

import veltavio.app.application.R
import veltavio.app.application.adapters.MessageAdapter
import veltavio.app.application.database.AppUtils
import veltavio.app.application.database.entity.MessageEntity
import veltavio.app.application.database.entity.UserEntity
import veltavio.app.application.database.viewmodel.MessageViewModel
import veltavio.app.application.database.viewmodel.UserViewModel
import veltavio.app.application.datamodels.Message
import veltavio.app.application.datamodels.NotificationDataModel
import veltavio.app.application.datamodels.User
import veltavio.app.application.providers.SharedPreferenceHelper

public class ChatActivity : AppCompatActivity() {
    private var recyclerView: RecyclerView? = null
    private var mMessageViewModel: MessageViewModel? = null
    private var layoutmanager: LinearLayoutManager? = null
    private lateinit var name: String
    private lateinit var id: String
    private var selling: String? = null
    private var adapter: MessageAdapter? = null
    var buyingMessages: DatabaseReference? = null
    private var buying: String? = null
    private lateinit var toolbartitle: TextView
    private var buyingMessagesListener: ChildEventListener? = null
    private var listeningNodeListener: ChildEventListener? = null
    private lateinit var loading_bar: LottieAnimationView
    private lateinit var owner_user:String
    private lateinit var message_type: String
    private lateinit var image_url:String
    private lateinit var item_id:String
    private var mUserViewModel: UserViewModel? = null
    var listeningNode: DatabaseReference? = null
    private lateinit var vendor_username:String
    private lateinit var profile_url:String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        loading_bar = findViewById(R.id.chatLoading);

        val toolbar = findViewById<Toolbar>(R.id.my_toolbar)

        setSupportActionBar(toolbar)


        val actionBar = supportActionBar
        actionBar?.setDisplayShowTitleEnabled(false)



         toolbartitle = findViewById(R.id.toolbartitle)


        mUserViewModel = ViewModelProvider(this).get(UserViewModel::class.java)

        val extras = intent.extras
        if (extras != null) {
            // A missing extra arrives here as the text "null", because toString() on a null
            // String? returns "null". The lateinit fields are assigned only when extras exist, and
            // later steps read them, so this activity must be started with extras.
            name = extras.getString("name").toString()
            id = extras.getString("pk").toString()
            selling = (extras.getString("selling") as String?).toString()
            vendor_username = extras.getString("username").toString()
            buying = (extras.getString("buying") as String?).toString()
            message_type = (extras.getString("messagetype") as String?).toString()
            image_url = (extras.getString("imageurl") as String?).toString()
            item_id = (extras.getString("item_id") as String?).toString()
            profile_url = extras.getString("profile_url").toString()
            toolbartitle.text = name
        }
        recyclerView = findViewById(R.id.recyclerview)
        layoutmanager = LinearLayoutManager(this)
        // Stacking from the end fills the list from the bottom, so the newest message sits just
        // above the input.
        layoutmanager!!.setStackFromEnd(true)
        recyclerView!!.setLayoutManager(layoutmanager)
        adapter = MessageAdapter(this)

        adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                super.onItemRangeInserted(positionStart, itemCount)
                val messageCount = adapter!!.getItemCount()
                val lastVisiblePosition = layoutmanager!!.findLastCompletelyVisibleItemPosition()
                // If the recycler view is initially being loaded or the
                // user is at the bottom of the list, scroll to the bottom
                // of the list to show the newly added message.
                val loading = lastVisiblePosition == RecyclerView.NO_POSITION
                // Scrolls on first load, or when the insert lands at the end while the item just
                // before it was the last fully visible one. For example, 12 items after an insert
                // at 11: 11 >= 11 holds, so it scrolls if item 10 was last fully visible. It
                // scrolls to the last item inserted.
                if (loading || positionStart >= messageCount - 1 && lastVisiblePosition == positionStart - 1) {
                    recyclerView!!.scrollToPosition(positionStart + itemCount - 1)
                }
            }
        })
        recyclerView!!.setAdapter(adapter)

        mMessageViewModel = ViewModelProvider(this).get(MessageViewModel::class.java)
        owner_user = SharedPreferenceHelper.getInstance(this@ChatActivity).getString("user_name")

        // Only "buying" inbox rows between this vendor and the owner are shown, and the observer
        // stops with this activity's lifecycle.
        val entities = mMessageViewModel!!.getMessage(vendor_username, "buying", owner_user)
        entities.observe(this, Observer { messageEntities: List<MessageEntity?>? ->
            //update the cached copy of the messages in the adapter


            adapter!!.setmessages(messageEntities)
        })

        // This must come after owner_user and both view models are set, since sendimage reads
        // them. A screen made anew (after a rotation, say) has sent the enquiry already.
        if (message_type == "image" && savedInstanceState == null) {
            sendimage()
        }



        // hides the loading indicator once the listening node reports a child
        // The loading indicator stays visible until this node reports at least one child.
        listeningNode = FirebaseDatabase.getInstance().reference.child("v1").child("Listening_node")
        listeningNodeListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, s: String?) {
                loading_bar.visibility = View.GONE
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, s: String?) {
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, s: String?) {
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        listeningNode!!.addChildEventListener(listeningNodeListener!!)

        // This listens for new message(s) sent to the current user and insert it to the local database
        // v1/users/<owner>/buying/messages works as an inbox. Firebase calls onChildAdded for
        // every child already present when the listener attaches, so messages queued while the
        // screen was closed are drained on open.
        buyingMessages = FirebaseDatabase.getInstance().reference.child("v1").child("users").child(owner_user).child("buying").child("messages")
        buyingMessagesListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, s: String?) {

                val model = MessageEntity()

                val information = dataSnapshot.getValue(Message::class.java)!!
                model.setMessageSender(information.messageSender)
                // The local timestamp is the time of receipt on this device, not the time the
                // sender wrote it.
                model.createdAts(AppUtils.getCurrentDateTime())
                model.messageText = information.messageText
                model.readStatus = information.readStatus
                model.inbox = "buying"
                model.messageType = information.messageType
                // The item id is kept in the date field, the same way sendimage stores it.
                model.date = information.item_id
                model.imageUrl = information.imageurl
                model.message_owner = owner_user
                mMessageViewModel!!.insert(model)



                // Only this chat's own conversation row is rewritten here, with unread_count 0
                // because the chat is open; another seller's row comes through the inbox sync.
                if (information.messageSender == vendor_username) {
                    val users = UserEntity()
                    users.id = id
                    users.last_message = information.messageText
                    users.name = name
                    users.photo = profile_url
                    users.unread_count = 0
                    users.username = vendor_username
                    users.inbox = "buying"
                    users.owner = owner_user
                    users.setcreatedAts(AppUtils.getCurrentDateTime())
                    mUserViewModel!!.insert(users)
                }

                //this removes the saved message from the listening section of the database
                val key = dataSnapshot.key
                // Each child is deleted only after its copy is handed to the local database, so a
                // message is copied once per arrival. The removal triggers onChildRemoved, which
                // does nothing.
                FirebaseDatabase.getInstance().reference.child("v1").child("users").child(owner_user).child("buying").child("messages").child(key!!).removeValue()
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, s: String?) {
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, s: String?) {
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        // Both listeners are removed in onDestroy, which relies on both references and both
        // listener fields being set here.
        buyingMessages!!.addChildEventListener(buyingMessagesListener!!)

        val input = findViewById<MessageInput>(R.id.input)
        input.setInputListener(object : MessageInput.InputListener { //send the typed message
            override fun onSubmit(input: CharSequence?): Boolean {
                sendmessage(input)
                return true
            }
        })
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.chat_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {


        return when (item.itemId) {
            R.id.action_delete -> {
                Toast.makeText(this, "action will delete messages once connected", Toast.LENGTH_SHORT).show()

                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


    //send function on send icon click retrieve data from the message input box and send to firebase message node of the sellers account
    fun sendmessage(input: CharSequence?) {
        val model = MessageEntity()
        // A null input is sent as the text "null", because toString() on a null CharSequence?
        // returns "null".
        model.messageText = input.toString()
        model.messageSender = vendor_username
        model.imageUrl = image_url
        model.inbox = "buying"
        model.messageType = "outgoing"
        model.message_owner = owner_user
        model.createdAts(AppUtils.getCurrentDateTime())
        mMessageViewModel!!.insert(model)



        val users = UserEntity()
        users.id = id
        // The "You :" prefix marks the last message as one this user sent.
        users.last_message = "You :   $input"
        users.name = name
        users.photo = profile_url
        users.unread_count = 0
        users.username = vendor_username
        users.inbox = "buying"
        users.owner = owner_user
        users.setcreatedAts(AppUtils.getCurrentDateTime())
        mUserViewModel!!.insert(users)


        // push() creates a unique, time-ordered key. The message goes to the vendor's selling
        // inbox, the counterpart of this user's buying inbox.
        val reference_message = FirebaseDatabase.getInstance().reference.child("v1").child("users").child(vendor_username).child("selling").child("messages").push()
        // The copy is marked unread and incoming from the vendor's side, and it carries this user
        // as the sender.
        reference_message.setValue(Message(owner_user, input.toString(), "messageunread", "selling", "incoming", "", ""))

        // Each send adds a separate notification entry for the vendor.
        val reference_notification = FirebaseDatabase.getInstance().reference.child("v1").child("notifications").push()
        reference_notification.setValue(NotificationDataModel("",vendor_username,input.toString(),owner_user))

        val reference_details = FirebaseDatabase.getInstance().reference.child("v1").child("users").child(vendor_username).child("selling").child("user_details").push()
        // The details entry tells the vendor who wrote. The id gets "selling" appended so it names
        // this user inside the vendor's selling inbox.
        reference_details.setValue(User(input.toString(), SharedPreferenceHelper.getInstance(
                applicationContext).getString("name").toString(), SharedPreferenceHelper.getInstance(
                applicationContext).getString("id").toString() + "selling", SharedPreferenceHelper.getInstance(applicationContext).getString("profile_picture").toString(), "3", SharedPreferenceHelper.getInstance(applicationContext).getString("user_name").toString(), "selling"))



    }
    /**
     * This sends the fixed enquiry text together with the product image and item id. It writes the
     * conversation row, the vendor's details, the notification, the local copy and the vendor's
     * inbox entry.
     */
    fun sendimage() {

        //update the user for notification
        val users = UserEntity()
        users.id = id
        users.last_message = "You :   Hello, i would love to inquire about the above product you posted"
        users.name = name
        users.photo = profile_url
        users.unread_count = 0
        users.username = vendor_username
        users.inbox = "buying"
        users.owner = owner_user
        users.setcreatedAts(AppUtils.getCurrentDateTime())
        mUserViewModel!!.insert(users)

        val reference_details = FirebaseDatabase.getInstance().reference.child("v1").child("users").child(vendor_username).child("selling").child("user_details").push()
        reference_details.setValue(User("Hello, i would love to inquire about the above product you posted", SharedPreferenceHelper.getInstance(
                applicationContext).getString("name").toString(), SharedPreferenceHelper.getInstance(
                applicationContext).getString("id").toString() + "selling", SharedPreferenceHelper.getInstance(applicationContext).getString("profile_picture").toString(), "3", SharedPreferenceHelper.getInstance(applicationContext).getString("user_name").toString(), "selling"))

        val reference_notification = FirebaseDatabase.getInstance().reference.child("v1").child("notifications").push()
        reference_notification.setValue(NotificationDataModel("",vendor_username,"Hello, i would love to inquire about the above product you posted",owner_user))

        //save message to local db
        val model = MessageEntity()
        model.messageText = "Hello, i would love to inquire about the above product you posted"
        model.messageSender = vendor_username
        model.imageUrl = image_url
        model.inbox = "buying"
        model.messageType = "image"
        model.date = item_id
        model.message_owner = owner_user
        model.createdAts(AppUtils.getCurrentDateTime())
        mMessageViewModel!!.insert(model)


        //save to incoming messages on database
        val reference_message = FirebaseDatabase.getInstance().reference.child("v1").child("users").child(vendor_username).child("selling").child("messages").push()
        // Type "image" with image_url and item_id lets the receiver show the product the enquiry
        // is about.
        reference_message.setValue(Message(owner_user, "Hello, i would love to inquire about the above product you posted", "messageunread", "selling", "image", image_url, item_id))


    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaching stops Firebase callbacks from writing through this activity's view models
        // after it is gone.
        buyingMessages!!.removeEventListener(buyingMessagesListener!!)
        listeningNode!!.removeEventListener(listeningNodeListener!!)
    }

}
