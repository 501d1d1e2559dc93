/*
 * Shows one chat conversation between the logged-in user and the contact passed in the intent
 * extras, and keeps a local message table, a contact table and the Firebase Realtime Database in
 * step. Incoming messages arrive through a listener on the owner's selling inbox. Each one is
 * copied into the local database and then deleted from the server, and the RecyclerView redraws
 * from the LiveData that the local table feeds. Outgoing text goes the other way: it is written
 * locally first, then pushed into the contact's buying inbox, the notifications node and the
 * contact's user_details. Both listeners are attached in onCreate and detached in onDestroy.
 */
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

class ChatActivity1: AppCompatActivity() {

    private lateinit var vendor_username:String
    private lateinit var owner_user:String
    private lateinit var toolbartitle:TextView
    /**
     * Contact id from the extras, stored on every UserEntity row this screen writes.
     */
    private lateinit var id:String
    private lateinit var name:String
    private lateinit var profile_url:String
    /**
     * Inbox value that sendmessage changes for the length of one call; opened_inbox_type keeps the
     * value from the extras so it can be restored.
     */
    private lateinit var inbox_type:String
    private lateinit var opened_inbox_type:String
    private lateinit var loading_bar: LottieAnimationView
    private var adapter:MessageAdapter?=null
    private var recyclerView: RecyclerView?=null
    private var layoutmanager: LinearLayoutManager? = null
    private lateinit var mMessageViewModel: MessageViewModel
    private var mUserViewModel: UserViewModel? = null
    private var listeningNodeListener: ChildEventListener? = null
    private var sellingMessagesListener: ChildEventListener? = null
    var listeningNode: DatabaseReference?=null
    var sellingMessages: DatabaseReference?=null
    /**
     * Set inside sendmessage and cleared to an empty string before that call returns.
     */
    private var number: String?=null
    private var buying: String?=null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)

        loading_bar = findViewById(R.id.chatLoading)

        val toolbar: Toolbar = findViewById(R.id.my_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        toolbartitle = findViewById(R.id.toolbartitle)

        // Get a new or existing ViewModel from the ViewModelProvider.
        mUserViewModel = ViewModelProvider(this).get(
            UserViewModel::class.java
        )

        // The extras must be present: vendor_username and the other lateinit fields are only set
        // here, and reading them later throws if they were never set. A missing key becomes the
        // text "null", because toString() on a null String? returns that.
        val bundle = intent.extras
        if(bundle != null) {
            name = bundle.getString("name").toString()
            id= bundle.getString("id").toString()
            inbox_type = bundle.getString("inbox").toString()
            opened_inbox_type = bundle.getString("inbox").toString()
            vendor_username = bundle.getString("username").toString()
            profile_url = bundle.getString("profile_url").toString()

            toolbartitle.text = name
        }

        recyclerView = findViewById(R.id.recyclerview)
        layoutmanager = LinearLayoutManager(this)
        // stackFromEnd fills the list from the bottom, so a short conversation sits just above the
        // input bar.
        layoutmanager!!.stackFromEnd = true
        recyclerView!!.layoutManager = layoutmanager

        adapter = MessageAdapter(this)
        adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                super.onItemRangeInserted(positionStart, itemCount)
                val messageCount = adapter!!.itemCount
                val lastVisiblePosition = layoutmanager!!.findLastCompletelyVisibleItemPosition()
                // Scrolls to the last inserted item on first load or when the user was at the end
                // of the list; otherwise the user's current scroll position is kept.
                if (lastVisiblePosition == RecyclerView.NO_POSITION ||
                    positionStart >= messageCount - 1 && lastVisiblePosition == positionStart - 1
                ) {
                    // Example: one message is inserted at positionStart 9, giving 10 items; 9 >= 9
                    // and the last fully visible row was 8, so the list scrolls to position 9.
                    recyclerView!!.scrollToPosition(positionStart + itemCount - 1)
                }
            }
        })
        recyclerView!!.adapter = adapter

        // Get a new or existing ViewModel from the ViewModelProvider.
        mMessageViewModel = ViewModelProvider(this).get(
            MessageViewModel::class.java
        )
        // The logged-in user's name. It forms the Firebase path of the inbox read below and the
        // message_owner of each local row.
        owner_user = SharedPreferenceHelper.getInstance(this).getString("user_name")



        // Add an observer on the LiveData returned by getMessage.
        // The onChanged() method fires when the observed data changes and the activity is
        // in the foreground.
        mMessageViewModel.getMessage(vendor_username,"selling",owner_user).observe(this, Observer { messages ->

            adapter!!.setmessages(messages)
        })

        // Firebase calls onChildAdded once for each existing child when the listener is attached.
        // The loading animation therefore hides as soon as this node has any child and stays
        // visible while the node is empty.
        listeningNode = FirebaseDatabase.getInstance().reference.child("v1").child("Listening_node")
        listeningNodeListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, s: String?) {
                loading_bar.visibility = View.GONE
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, s: String?) {}
            override fun onChildMoved(dataSnapshot: DataSnapshot, s: String?) {}

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        listeningNode!!.addChildEventListener(listeningNodeListener!!)


        sellingMessages = FirebaseDatabase.getInstance().reference.child("v1").child("users").child(owner_user).child("selling").child("messages")
        sellingMessagesListener = object : ChildEventListener {
            // Runs once for each message already waiting in the inbox when the listener attaches,
            // then once for each new one. This makes the server inbox a queue that this screen
            // drains into the local table.
            override fun onChildAdded(dataSnapshot: DataSnapshot, s: String?) {

                val messageEntity = MessageEntity()
                // A child that cannot be read as a Message throws here, because of the !!.
                val message = dataSnapshot.getValue(Message::class.java)!!
                messageEntity.messageSender = message.messageSender
                // The timestamp is the local time of receipt, not the time the message was sent.
                messageEntity.createdAts(AppUtils.getCurrentDateTime())
                messageEntity.messageText = message.messageText
                messageEntity.readStatus = message.readStatus
                messageEntity.inbox = message.inbox
                messageEntity.messageType = message.messageType
                messageEntity.date = message.item_id
                messageEntity.imageUrl = message.imageurl
                messageEntity.message_owner = owner_user
                mMessageViewModel.insert(messageEntity)

                //insert the notification to the database, for this chat's own contact only;
                // another contact's row comes through the inbox sync
                if (message.messageSender == vendor_username) {
                    val user = UserEntity()
                    user.setId(id)
                    user.setLast_message(message.messageText)
                    user.setName(name)
                    user.setPhoto(profile_url)
                    // Unread count is written as zero, because the row is created while this
                    // conversation is on screen.
                    user.setUnread_count(0)
                    user.setUsername(vendor_username)
                    user.setInbox(inbox_type)
                    user.setOwner(owner_user)
                    user.setcreatedAts(AppUtils.getCurrentDateTime())
                    // The same contact row is inserted again for each incoming message; only
                    // last_message and the timestamp differ between inserts.
                    mUserViewModel!!.insert(user)
                }

                // The message is stored locally now, so drop it from the server inbox
                val key = dataSnapshot.key!!
                // It is removed from the selling inbox this listener reads. The onChildRemoved this
                // triggers is a no-op.
                FirebaseDatabase.getInstance().reference.child("v1").child("users").child(owner_user).child("selling").child("messages").child(key).removeValue()

            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, s: String?) {}
            override fun onChildMoved(dataSnapshot: DataSnapshot, s: String?) {}

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        }
        // Both listeners are kept in fields so onDestroy can detach exactly these instances.
        sellingMessages!!.addChildEventListener(sellingMessagesListener!!)


        findViewById<MessageInput>(R.id.input).setInputListener(object : MessageInput.InputListener {
            override fun onSubmit(input: CharSequence): Boolean {
                sendmessage(input)
                // Returning true tells MessageInput the text was accepted, so the field is cleared
                // after each send.
                return true
            }
        })
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        // Up navigation reuses the back behaviour and returns true to mark the event as handled.
        return true
    }

    // this function is for whenever the actionbar is created
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.chat_menu, menu)
        // Returning true makes the inflated menu visible.
        return true
    }

    // functions that decide what to do when we click on menu items
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId){
            R.id.action_delete ->{
                // Only a toast is shown; no message is deleted. Returning true marks the item as
                // handled.
                Toast.makeText(this,"action will delete messages once connected", Toast.LENGTH_SHORT).show()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    }

    /**
     * Called from the MessageInput listener with the submitted text. Local writes come first, so
     * the message appears in this list before any network call.
     */
    fun sendmessage(input: CharSequence){
        val message = MessageEntity()
        message.messageText = input.toString()
        message.messageSender = vendor_username
        message.inbox = inbox_type
        // The type "outgoing" lets the adapter tell these rows apart from received ones, which
        // carry the type stored on the server.
        message.messageType = "outgoing"
        message.message_owner = owner_user
        message.createdAts(AppUtils.getCurrentDateTime())
        mMessageViewModel.insert(message)

        //insert the notification to the database
        val user = UserEntity()
        user.setId(id)
        // The contact list previews the sender's own text with the "You :   " prefix. For the
        // input "hi", last_message becomes "You :   hi".
        user.setLast_message("You :   $input")
        user.setName(name)
        user.setPhoto(profile_url)
        user.setUnread_count(0)
        user.setUsername(vendor_username)
        user.setInbox(inbox_type)
        user.setOwner(owner_user)
        user.setcreatedAts(AppUtils.getCurrentDateTime())
        mUserViewModel!!.insert(user)



        if(inbox_type == "selling"){
            inbox_type = "buying"
            number = "2"

        }
        else{

            inbox_type = "selling"
            number = "1"
        }
        // Each push() creates a new child under a unique generated key, so repeated sends never
        // overwrite each other. The contact's buying inbox is the path their own listener reads.
        FirebaseDatabase.getInstance().reference.child("v1").child("users").child(vendor_username).child("buying").child("messages").push().setValue(Message(owner_user,"$input","messageunread","buying","incoming","",""))
        FirebaseDatabase.getInstance().reference.child("v1").child("notifications").push().setValue(NotificationDataModel("",vendor_username,"$input",owner_user))
        // The stored id gets "buying" appended, so a stored id of 42 is sent as "42buying". Each
        // preference read is converted with toString(), so a missing key is sent as the text
        // "null".
        FirebaseDatabase.getInstance().reference.child("v1").child("users").child(vendor_username).child("buying").child("user_details").push().setValue(User("$input", SharedPreferenceHelper.getInstance(applicationContext).getString("name").toString(),SharedPreferenceHelper.getInstance(applicationContext).getString("id").toString() + "buying", SharedPreferenceHelper.getInstance(applicationContext).getString("profile_picture").toString(),"3", SharedPreferenceHelper.getInstance(applicationContext).getString("user_name").toString(),"buying"))

        // Restores the inbox value from the extras, so every call starts from the same state
        // whatever the branch above chose.
        inbox_type = opened_inbox_type
        number = ""

    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches both listeners so Firebase stops calling into a destroyed activity. Both fields
        // are only set in onCreate, so they must have been assigned before this runs.
        sellingMessages!!.removeEventListener(sellingMessagesListener!!)
        listeningNode!!.removeEventListener(listeningNodeListener!!)
    }

}
