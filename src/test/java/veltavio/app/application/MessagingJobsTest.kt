/*
 * Drives the app's messaging flow under Robolectric, with a seller and a buyer taking turns as the
 * signed-in user on one device. enquire builds the common start: a seller with a posted item, and
 * a signed-in buyer who opens the item, taps message_seller and sends a question from
 * ChatActivity. Since Robolectric draws no frames and never starts the activities an app launches,
 * the helpers lay screens out by hand, poll lists until their rows are bound, and launch each
 * captured intent themselves. queued reads the per-user inbox queues under
 * v1/users/<username>/<inbox>, so each test can check both what a screen shows and what is left on
 * the tree. signIn only switches who is signed in, so each test destroys one user's screens before
 * signing in the other.
 */
package veltavio.app.application

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.View.MeasureSpec
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.stfalcon.chatkit.messages.MessageInput
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import veltavio.app.application.TestSupport.TestUser
import veltavio.app.application.TestSupport.launch
import veltavio.app.application.TestSupport.newUser
import veltavio.app.application.TestSupport.postItem
import veltavio.app.application.TestSupport.signIn
import veltavio.app.application.TestSupport.texts
import veltavio.app.application.TestSupport.unique
import veltavio.app.application.TestSupport.waitFor
import veltavio.app.application.TestSupport.waitForStart
import veltavio.app.application.chat.ChatActivity
import veltavio.app.application.chat.ChatActivity1
import veltavio.app.application.chat.MessageTabs
import veltavio.app.application.datamodels.Message
import veltavio.app.application.datamodels.User
import veltavio.app.application.detail.DetailActivity
import veltavio.app.application.ui.messages.MessagesFragment
import veltavio.app.application.ui.tabs.BuyingFragment
import veltavio.app.application.ui.tabs.SellingMessageFragment

/** Messaging: a buyer and a seller chatting, one after the other on one device and one Firebase tree. */
@RunWith(RobolectricTestRunner::class)
class MessagingJobsTest {
    /**
     * The chat is expected to send this text by itself, as an "image" message, ahead of anything
     * the buyer types; tests match it against the first row and the first queued message.
     */
    private val enquiry = "Hello, i would love to inquire about the above product you posted"

    /**
     * Runs before every test, so each test begins only after TestSupport.startBackend has
     * returned.
     */
    @Before
    fun startBackend() = TestSupport.startBackend()

    /**
     * Holds what later steps need: both users, the item id, the intent whose extras are checked,
     * and the controller so a test can recreate or destroy the chat.
     */
    private class Enquiry(val seller: TestUser, val buyer: TestUser, val item: String, val chatIntent: Intent,
                          val chat: ActivityController<ChatActivity>)

    /** The buyer opens the seller's item, taps message_seller and types a question in ChatActivity. */
    private fun enquire(): Enquiry {
        // The seller exists and posts the item before the buyer is made and signed in, so the chat
        // opened below belongs to the buyer.
        val seller = newUser("seller")
        val item = postItem(seller, unique("Vitz"))
        val buyer = newUser("buyer")
        signIn(buyer)
        val detail = launch(DetailActivity::class.java, Intent(RuntimeEnvironment.getApplication(), DetailActivity::class.java)
            .putExtra(DetailActivity.DETAIL_ACTIVITY, JSONObject().put("id", item).toString())).get()
        val button = detail.findViewById<View>(R.id.message_seller)
        // Clicking before the item has loaded and the button is enabled could start nothing, so
        // the click waits for both.
        waitFor("the item") { detail.loading.visibility == View.GONE && button.isEnabled }
        button.performClick()
        // The click only records the intent; launching ChatActivity with that same intent below
        // lets the extras chosen by DetailActivity reach the chat.
        val intent = waitForStart("ChatActivity")
        assertEquals(ChatActivity::class.java.name, intent.component!!.className)
        val chat = launch(ChatActivity::class.java, intent)
        send(chat.get(), "Is it still available?")
        return Enquiry(seller, buyer, item, intent, chat)
    }

    /**
     * The casts treat MessageInput's first child as the text field and its second as the send
     * button, so filling one and clicking the other submits as a user would.
     */
    private fun send(activity: Activity, text: String) {
        val input = activity.findViewById<MessageInput>(R.id.input)
        (input.getChildAt(0) as EditText).setText(text)
        input.getChildAt(1).performClick()
    }

    /** Lays the screen out (Robolectric draws no frames on its own) so pagers and lists make their rows. */
    private fun layout(activity: Activity, height: Int = 4000) {
        val root = activity.window.decorView
        // Both sizes are EXACTLY, so the window is 480 wide and as tall as asked; 4000 leaves room
        // for every row of the short lists here, while a smaller height forces scrolling.
        root.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        root.layout(0, 0, 480, height)
    }

    /** Waits until the list shows n rows, and returns the rows' views. */
    private fun rows(activity: Activity, list: () -> RecyclerView, n: Int): List<View> {
        // New items arrive asynchronously, so each poll lays out again; both counts must equal n,
        // meaning the data is there and every row is also bound. More than n rows keeps it waiting
        // as well.
        waitFor("$n rows") {
            layout(activity)
            list().adapter?.itemCount == n && list().childCount == n
        }
        // Each position has a holder because all n rows were bound by the layout the loop just
        // did.
        return (0 until n).map { list().findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /**
     * The message list of either chat screen.
     */
    private fun chatRows(activity: Activity, n: Int) = rows(activity, { activity.findViewById(R.id.recyclerview) }, n)

    /** What the Firebase tree holds under path, read as the app's bean. */
    private fun <T> queued(path: String, type: Class<T>): List<T> {
        val found = mutableListOf<T>()
        // Only onChildAdded collects; on attaching, it is called once for each child already under
        // the path, so the list is a snapshot.
        val listener = object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) { found += snapshot.getValue(type) }
            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildRemoved(snapshot: DataSnapshot) {}
            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(error: DatabaseError) {}
        }
        // Push keys sort in creation order, so the list comes back in the order the entries were
        // pushed.
        val reference = FirebaseDatabase.getInstance().reference.child(path)
        reference.addChildEventListener(listener)
        // The listener's callbacks run on the main looper, so idling it lets them arrive before
        // the listener is removed; removing it keeps later writes out of the returned list.
        shadowOf(Looper.getMainLooper()).idle()
        reference.removeEventListener(listener)
        return found
    }

    /** Opens MainActivity's Messages tab; the returned call finds the tab's fragment again each time. */
    private fun messagesTab(main: MainActivity): () -> Fragment? {
        // Selecting navigation_dashboard opens the Messages tab.
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_dashboard
        // A lambda rather than a value, because the navigation fragment can be replaced, so
        // callers must look it up each time.
        val host = { main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment }
        waitFor("the Messages tab") {
            layout(main)
            // The tab counts as ready once MessagesFragment is the primary fragment and its child
            // manager holds two pages, Buying and Selling.
            host() is MessagesFragment && host()!!.childFragmentManager.fragments.size == 2
        }
        return host
    }

    private fun tabs(host: Fragment?, activity: AppCompatActivity): Pair<View, View> {
        // With no host (the MessageTabs activity) the pages sit in the activity's own manager;
        // single() throws unless there is exactly one of each tab, and the pair is always (Buying,
        // Selling).
        val pages = (host?.childFragmentManager ?: activity.supportFragmentManager).fragments
        return pages.filterIsInstance<BuyingFragment>().single().requireView() to pages.filterIsInstance<SellingMessageFragment>().single().requireView()
    }

    /** Pushes a message from sender into owner's inbox queue, as the other side's chat does. */
    private fun arrive(owner: TestUser, inbox: String, sender: String, text: String) =
        FirebaseDatabase.getInstance().reference.child("v1/users/${owner.username}/$inbox/messages").push()
            .setValue(Message(sender, text, "messageunread", inbox, "incoming", "", ""))

    /** The one conversation row of a MessageTabs tab (0 Buying, 1 Selling). */
    private fun conversation(tab: Int): View {
        // Each call launches a new MessageTabs, so the row reflects what is stored at that moment
        // rather than an older screen.
        val screen = launch(MessageTabs::class.java).get()
        return rows(screen, { tabs(null, screen).toList()[tab].findViewById(R.id.dialog_recyclerview) }, 1).single()
    }

    /**
     * isShown is false when the view or any ancestor is hidden, so this also requires the tab
     * itself to be visible.
     */
    private fun empty(tab: View) = tab.findViewById<View>(R.id.no_message_indicator).isShown &&
        !tab.findViewById<View>(R.id.dialog_recyclerview).isShown

    @Test
    fun buyerSendsEnquiryAndMessageAndGetsReply() {
        val e = enquire()
        val chat = e.chat.get()
        // The chat intent carries the item id and the seller's username, as read from
        // DetailActivity's click.
        assertEquals(e.item, e.chatIntent.getStringExtra("item_id"))
        assertEquals(e.seller.username, e.chatIntent.getStringExtra("username"))
        assertTrue(texts(chat).contains("Ada Banda"))
        // the enquiry shows the item's picture, the typed message sits on the right
        var rows = chatRows(chat, 2)
        assertFalse(chat.findViewById<View>(R.id.chatLoading).isShown)
        assertTrue(texts(rows[0]).contains(enquiry))
        assertTrue(rows[0].findViewById<View>(R.id.message_image).isShown)
        assertTrue(texts(rows[1]).contains("Is it still available?"))
        // Masking keeps only the horizontal gravity bits, so vertical gravity cannot break the
        // match; END marks the user's own message.
        assertEquals(Gravity.END, (rows[1] as LinearLayout).gravity and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK)
        // both wait in the seller's selling inbox, with who wrote
        val messages = queued("v1/users/${e.seller.username}/selling/messages", Message::class.java)
        // The order shows the enquiry was pushed before the typed message.
        assertEquals(listOf(enquiry, "Is it still available?"), messages.map { it.messageText })
        assertEquals(listOf("image", "incoming"), messages.map { it.messageType })
        assertEquals(e.item, messages[0].item_id)
        assertTrue(messages[0].imageurl.startsWith(BackendServer.baseUrl() + "media/"))
        assertEquals(e.chatIntent.getStringExtra("imageurl"), messages[0].imageurl)
        assertTrue(messages.all { it.messageSender == e.buyer.username })
        val details = queued("v1/users/${e.seller.username}/selling/user_details", User::class.java)
        // The details may be pushed more than once per send, but all entries share one
        // conversation id, buyer.pk + "selling".
        assertEquals(listOf(e.buyer.pk + "selling"), details.map { it.id }.distinct())
        assertEquals(e.buyer.username, details.last().username)
        // a reply waiting in the buyer's buying inbox is shown on the left and taken off the tree
        FirebaseDatabase.getInstance().reference.child("v1/users/${e.buyer.username}/buying/messages").push()
            .setValue(Message(e.seller.username, "Yes, come and see it", "messageunread", "buying", "incoming", "", ""))
        // The pushed reply becomes a third row once the chat picks it up.
        rows = chatRows(chat, 3)
        assertTrue(texts(rows[2]).contains("Yes, come and see it"))
        assertEquals(Gravity.START, (rows[2] as LinearLayout).gravity and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK)
        // The chat removes the reply from the queue asynchronously, so this polls queued until the
        // queue is empty.
        waitFor("the reply to leave the tree") { queued("v1/users/${e.buyer.username}/buying/messages", Message::class.java).isEmpty() }
        // a chat made anew (after a rotation) does not send the enquiry again
        e.chat.recreate()
        // Still two messages after recreate: the new activity did not push the enquiry again.
        assertEquals(2, queued("v1/users/${e.seller.username}/selling/messages", Message::class.java).size)
        // another seller's message is stored, but leaves this conversation's row as it was
        arrive(e.buyer, "buying", newUser("other").username, "I have one too")
        waitFor("it to leave the tree") { queued("v1/users/${e.buyer.username}/buying/messages", Message::class.java).isEmpty() }
        assertTrue(texts(conversation(0)).contains("Ada Banda\nYes, come and see it"))
    }

    @Test
    fun sellerSeesEnquiryInSellingTabAndReplies() {
        val e = enquire()
        // The buyer's chat is destroyed first, so it is no longer running while the seller is
        // signed in.
        e.chat.pause().stop().destroy()
        signIn(e.seller)
        val main = launch(MainActivity::class.java).get()
        val nav = main.findViewById<BottomNavigationView>(R.id.nav_view)
        // the queued details become one Selling conversation, the queue is emptied, the badge counts it
        waitFor("the badge") { nav.getBadge(R.id.navigation_dashboard)?.let { it.isVisible && it.number == 3 } == true }
        assertTrue(queued("v1/users/${e.seller.username}/selling/user_details", User::class.java).isEmpty())
        val host = messagesTab(main)
        // .second is the Selling tab; the buyer's enquiry lands there for the seller.
        val row = rows(main, { tabs(host(), main).second.findViewById(R.id.dialog_recyclerview) }, 1).single()
        assertTrue(empty(tabs(host(), main).first))
        // The row text joins name, last message and unread count with newlines.
        assertTrue(texts(row).contains("Ada Banda\nIs it still available?\n3"))
        row.performClick()
        // A Selling row opens ChatActivity1, not ChatActivity.
        val intent = waitForStart("ChatActivity1")
        assertEquals(ChatActivity1::class.java.name, intent.component!!.className)
        val chatController = launch(ChatActivity1::class.java, intent)
        val chat = chatController.get()
        // the buyer's messages are shown and taken off the tree; the conversation is read now
        val rows = chatRows(chat, 2)
        assertFalse(chat.findViewById<View>(R.id.chatLoading).isShown)
        assertTrue(texts(rows[0]).contains(enquiry) && rows[0].findViewById<View>(R.id.message_image).isShown)
        assertTrue(texts(rows[1]).contains("Is it still available?"))
        // Once shown, the buyer's messages are gone from the seller's queue.
        assertTrue(queued("v1/users/${e.seller.username}/selling/messages", Message::class.java).isEmpty())
        waitFor("the badge to clear") { !nav.getBadge(R.id.navigation_dashboard)!!.isVisible }
        // the reply is shown and reaches the buyer's buying inbox
        send(chat, "Yes, come and see it")
        assertTrue(texts(chatRows(chat, 3)[2]).contains("Yes, come and see it"))
        // single() also checks that exactly one message reached the buyer.
        val reply = queued("v1/users/${e.buyer.username}/buying/messages", Message::class.java).single()
        assertEquals(listOf(e.seller.username, "Yes, come and see it", "incoming"), listOf(reply.messageSender, reply.messageText, reply.messageType))
        val details = queued("v1/users/${e.buyer.username}/buying/user_details", User::class.java).single()
        // The buyer's conversation id mirrors the seller's: seller.pk + "buying".
        assertEquals(listOf(e.seller.pk + "buying", e.seller.username, "Yes, come and see it"), listOf(details.id, details.username, details.last_message))
        // another buyer's message is stored, but leaves this conversation's row as it was
        val queue = "v1/users/${e.seller.username}/selling/messages"
        arrive(e.seller, "selling", newUser("other").username, "Still for sale?")
        waitFor("it to leave the tree") { queued(queue, Message::class.java).isEmpty() }
        // The seller's own last message is shown after the "You :   " prefix.
        assertTrue(texts(conversation(1)).contains("Ada Banda\nYou :   Yes, come and see it"))
        // at the end of a long chat, a new message is scrolled into view
        repeat(20) { arrive(e.seller, "selling", e.buyer.username, "More $it") }
        val list = chat.findViewById<RecyclerView>(R.id.recyclerview)
        val manager = list.layoutManager as LinearLayoutManager
        waitFor("the messages") { list.adapter!!.itemCount == 23 }
        list.scrollToPosition(22)
        // At a height of 800 not every row fits, so the last fully visible position depends on the
        // scroll: 22 after scrolling to the end.
        layout(chat, height = 800)
        assertEquals(22, manager.findLastCompletelyVisibleItemPosition())
        arrive(e.seller, "selling", e.buyer.username, "Last one")
        waitFor("the last message") { list.adapter!!.itemCount == 24 }
        layout(chat, height = 800)
        // After "Last one" the list holds 24 rows and position 23 is fully visible, so the list
        // followed the new message.
        assertEquals(23, manager.findLastCompletelyVisibleItemPosition())
        // opened with the buying inbox named, the chat still empties the selling queue it reads
        chatController.pause().stop().destroy()
        // The chat is opened again, this time with "buying" in the inbox extra.
        launch(ChatActivity1::class.java, Intent(intent).putExtra("inbox", "buying"))
        arrive(e.seller, "selling", e.buyer.username, "Hello again")
        waitFor("it to leave the tree") { queued(queue, Message::class.java).isEmpty() }
    }

    @Test
    fun messageTabsShowOnlyTheSignedInUsersConversations() {
        val e = enquire()
        // Waiting for both rows makes sure both messages were sent before the chat is destroyed.
        chatRows(e.chat.get(), 2)
        e.chat.pause().stop().destroy()
        // the buyer: one Buying conversation, an empty Selling tab; the row reopens the chat
        var screen = launch(MessageTabs::class.java).get()
        val row = rows(screen, { tabs(null, screen).first.findViewById(R.id.dialog_recyclerview) }, 1).single()
        // The buyer's own last message gets the "You :   " prefix on the Buying side.
        assertTrue(texts(row).contains("Ada Banda\nYou :   Is it still available?"))
        assertTrue(empty(tabs(null, screen).second))
        row.performClick()
        val intent = waitForStart("ChatActivity")
        assertEquals(ChatActivity::class.java.name, intent.component!!.className)
        // The pk extra is the conversation id, seller.pk + "buying".
        assertEquals(e.seller.pk + "buying", intent.getStringExtra("pk"))
        val chat = launch(ChatActivity::class.java, intent).get()
        assertTrue(texts(chatRows(chat, 2)[1]).contains("Is it still available?"))
        // the seller on the same device: after MainActivity's sync, only the seller's own Selling row
        signIn(e.seller)
        // MainActivity is launched only for its sync; it is never inspected.
        launch(MainActivity::class.java)
        screen = launch(MessageTabs::class.java).get()
        val selling = rows(screen, { tabs(null, screen).second.findViewById(R.id.dialog_recyclerview) }, 1).single()
        assertTrue(texts(selling).contains("Ada Banda\nIs it still available?\n3"))
        // the Buying tab's query (asked for before the Selling one) stays empty: the buyer's row is not the seller's
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(25)
        }
        layout(screen)
        assertTrue(empty(tabs(null, screen).first))
    }

    @Test
    fun inboxSyncReplacesConversationsAndCountsOnlyOwnUnread() {
        val me = newUser("me")
        val other = newUser("other")
        val root = FirebaseDatabase.getInstance().reference.child("v1/users")
        // Pushes a conversation entry into owner's inbox user_details: text becomes the last
        // message, id the conversation key and unread the count, given as a string.
        fun queue(owner: TestUser, inbox: String, text: String, id: String, unread: String) =
            root.child("${owner.username}/$inbox/user_details").push().setValue(User(text, "Peter Phiri", id, "", unread, "peter", inbox))
        // another user's conversation on this device
        queue(other, "selling", "Mine", "7selling", "5")
        signIn(other)
        val first = launch(MainActivity::class.java)
        val otherNav = first.get().findViewById<BottomNavigationView>(R.id.nav_view)
        waitFor("the other user's badge") { otherNav.getBadge(R.id.navigation_dashboard)?.number == 5 }
        first.pause().stop().destroy()
        // my queues: a selling conversation written twice and a buying one
        queue(me, "selling", "First", "9selling", "3")
        queue(me, "buying", "Bought", "9buying", "2")
        queue(me, "selling", "Second", "9selling", "1")
        signIn(me)
        val main = launch(MainActivity::class.java).get()
        val nav = main.findViewById<BottomNavigationView>(R.id.nav_view)
        // Counting only the latest entry of each of my conversations gives 1 + 2 = 3, not 3 + 1 +
        // 2 = 6 and not the other user's 5.
        waitFor("my badge") { nav.getBadge(R.id.navigation_dashboard)?.let { it.isVisible && it.number == 3 } == true }
        assertTrue(queued("v1/users/${me.username}/selling/user_details", User::class.java).isEmpty())
        assertTrue(queued("v1/users/${me.username}/buying/user_details", User::class.java).isEmpty())
        val host = messagesTab(main)
        val selling = { rows(main, { tabs(host(), main).second.findViewById(R.id.dialog_recyclerview) }, 1).single() }
        // Exact equality shows the row holds Second and its count 1, with no trace of First.
        assertEquals("Peter Phiri\nSecond\n1\n", texts(selling()))
        assertEquals("Peter Phiri\nBought\n2\n", texts(rows(main, { tabs(host(), main).first.findViewById(R.id.dialog_recyclerview) }, 1).single()))
        // a later entry while the app is open replaces the row again and the badge follows
        queue(me, "selling", "Third", "9selling", "6")
        waitFor("the new badge") { nav.getBadge(R.id.navigation_dashboard)?.number == 8 }
        assertEquals("Peter Phiri\nThird\n6\n", texts(selling()))
        // The other user's conversation appears nowhere on my screen.
        assertFalse(texts(main).contains("Mine"))
    }
}
