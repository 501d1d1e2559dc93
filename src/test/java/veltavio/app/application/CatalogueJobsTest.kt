/*
 * Exercises the catalogue screens (home list, search results, shops, item detail) against the
 * backend TestSupport starts before each test. Items are created with postItem under unique names
 * and found again by them. answering swaps in a fixed reply body and brokenNetwork cuts replies,
 * which reaches the empty-picture, late-reply and failure paths. shown measures and lays out the
 * decor view so RecyclerView rows exist before texts are read. Replies arrive asynchronously, so
 * checks poll with waitFor or drive the main looper directly.
 */
package veltavio.app.application

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.inputmethod.CompletionInfo
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.like.LikeButton
import com.smarteist.autoimageslider.SliderView
import java.time.Duration
import java.time.LocalDate
import org.json.JSONArray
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import veltavio.app.application.TestSupport.answering
import veltavio.app.application.TestSupport.brokenNetwork
import veltavio.app.application.TestSupport.launch
import veltavio.app.application.TestSupport.newUser
import veltavio.app.application.TestSupport.nextStarted
import veltavio.app.application.TestSupport.postItem
import veltavio.app.application.TestSupport.request
import veltavio.app.application.TestSupport.signIn
import veltavio.app.application.TestSupport.texts
import veltavio.app.application.TestSupport.unique
import veltavio.app.application.TestSupport.waitFor
import veltavio.app.application.adapters.ProductAdapterGrid
import veltavio.app.application.adapters.ProductAdapterList
import veltavio.app.application.chat.ChatActivity
import veltavio.app.application.detail.DetailActivity
import veltavio.app.application.detail.SearchDetail
import veltavio.app.application.providers.SharedPreferenceHelper
import veltavio.app.application.search.AutoSuggestAdapter
import veltavio.app.application.sheets.CategoryBottomSheetDialog
import veltavio.app.application.shop.Shop
import veltavio.app.application.shop.ShopDetail

@RunWith(RobolectricTestRunner::class)
class CatalogueJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startBackend() = TestSupport.startBackend()

    /** A list answer whose one item has no pictures. */
    private val bare = """[{"id": 7, "name": "Bare", "price": 5, "location": "Zomba", "images": []}]"""

    /** Lays the screen out (as a frame would) and returns its shown texts. */
    private fun shown(activity: Activity): String {
        val root = activity.window.decorView
        // Fixed 1080x1920 bounds; RecyclerView only creates rows for laid-out space, so without
        // this the list rows would be missing from the texts.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        return texts(root)
    }

    private fun withText(view: View, text: String): View? {
        // Depth-first; only an exact text match counts.
        if (view is TextView && view.text.toString() == text) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) withText(view.getChildAt(i), text)?.let { return it }
        return null
    }

    /** The row of a list that shows the text. */
    private fun row(list: RecyclerView, text: String) =
        (0 until list.childCount).map { list.getChildAt(it) }.first { withText(it, text) != null }

    private fun started(type: Class<*>): Intent {
        val intent = nextStarted()!!
        // The next started intent is consumed even when its class is wrong.
        assertEquals(type.name, intent.component!!.className)
        return intent
    }

    private fun search(term: String, category: String) = launch(SearchDetail::class.java,
        Intent(app, SearchDetail::class.java).putExtra("term", term).putExtra("category", category)).get()

    private fun detail(id: String) = launch(DetailActivity::class.java,
        Intent(app, DetailActivity::class.java).putExtra("detail_activity", JSONObject().put("id", id).toString())).get()

    private fun loaded(screen: DetailActivity): DetailActivity {
        // The like button is enabled only after the item has loaded, so the tests use it as the
        // ready signal.
        waitFor("the item") { screen.findViewById<LikeButton>(R.id.thumb_button).isEnabled }
        return screen
    }

    /** The id of a seeded shop item, found through the backend's search. */
    private fun seededId(name: String) = JSONArray(request("GET", "api/search/?name=" + name.replace(" ", "%20"), null, null).second)
        .getJSONObject(0).get("id").toString()

    @Test
    fun homeTabListsItemsOpensThemAndOffersAdvertsCategoriesAndSearch() {
        val user = newUser("home")
        signIn(user)
        val name = unique("Lamp")
        val id = postItem(user, name, price = "1234567", category = "Appliances")
        val main = launch(MainActivity::class.java).get()
        val list = main.findViewById<RecyclerView>(R.id.recyclervieworder)
        waitFor("the product list") { list.isShown && list.adapter!!.itemCount > 0 }
        // The home list shows the price with grouping, e.g. 1234567 as "1,234,567".
        assertTrue(shown(main).contains("$name\nMWK :   1,234,567\n"))
        row(list, name).performClick()
        assertEquals(id, JSONObject(started(DetailActivity::class.java).getStringExtra("detail_activity")!!).getString("id"))
        // back on Home from another tab, the kept screen loads its list anew, without doubles
        val count = list.adapter!!.itemCount
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_sell
        // Lets the tab switch's queued work run before going back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        main.onBackPressed()
        waitFor("Home again") { main.findViewById<View>(R.id.itemLoading)?.isShown == false }
        assertEquals(count, main.findViewById<RecyclerView>(R.id.recyclervieworder).adapter!!.itemCount)

        // The advert slider holds six entries.
        assertEquals(6, main.findViewById<SliderView>(R.id.imageSlider).sliderAdapter.count)

        val tiles = linkedMapOf("Cars" to "Cars", "Properties" to "Properties", "Electronics" to "Consumer Electronic Goods",
            "Fashion" to "Fashion and Beauty", "Appliances" to "Appliances")
        // Each tile passes its category string and an empty term; the label is the assertion
        // message.
        for ((label, category) in tiles) {
            withText(main.window.decorView, label)!!.performClick()
            val intent = started(SearchDetail::class.java)
            assertEquals(label, category, intent.getStringExtra("category"))
            assertEquals("", intent.getStringExtra("term"))
        }
        // "Other" opens Shop, not a search.
        withText(main.window.decorView, "Other")!!.performClick()
        started(Shop::class.java)

        val entries = linkedMapOf(R.id.accessories to "Accessories", R.id.fashion to "Fashion and Beauty",
            R.id.homegarden to "Home and Garden", R.id.sports to "Sporting Goods", R.id.health to "Health and Wellness",
            R.id.medicalhealth to "Medical Health", R.id.children to "Children and Infants",
            R.id.pets to "Pets and Pet Supplies", R.id.electronics to "Consumer Electronic Goods",
            R.id.home_improvement to "Home Improvement", R.id.mobile_phones to "Mobile Phones", R.id.other to "Other")
        // The sheet is found by its tag and is null once it has closed.
        fun sheet() = main.supportFragmentManager.findFragmentByTag("ModalBottomSheet") as CategoryBottomSheetDialog?
        for ((entry, category) in entries) {
            // The activity's view with this id opens the sheet each round. The entry is then
            // looked up in the sheet's dialog, which has its own views with these ids.
            main.findViewById<View>(R.id.fashion).performClick()
            waitFor("the category sheet") { sheet()?.dialog?.isShowing == true }
            sheet()!!.dialog!!.findViewById<View>(entry).performClick()
            assertEquals(category, started(SearchDetail::class.java).getStringExtra("category"))
            // Waits for the old sheet to be removed, so the next round opens a fresh one.
            waitFor("the sheet to close") { sheet() == null }
        }

        val box = main.findViewById<AutoCompleteTextView>(R.id.simpleSearchView)
        box.requestFocus()
        box.setText(name)
        // Moves the main looper clock 300 ms ahead so work posted with a delay after the text
        // change gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val suggestions = box.adapter as AutoSuggestAdapter
        waitFor("the suggestions") { suggestions.count > 0 }
        // Exactly one suggestion comes back: the unique name itself.
        assertEquals(listOf(name), (0 until suggestions.count).map { suggestions.getObject(it) })
        box.showDropDown()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(box.isPopupShowing)
        // Committing a suggestion searches with the term "name=" plus the chosen text.
        box.onCommitCompletion(CompletionInfo(0, 0, name))
        assertEquals("name=$name", started(SearchDetail::class.java).getStringExtra("term"))
        box.setText("lamp")
        // Pressing Enter searches the typed text with no category.
        box.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        val enter = started(SearchDetail::class.java)
        assertEquals("name=lamp", enter.getStringExtra("term"))
        assertEquals("", enter.getStringExtra("category"))

        // an item without pictures is listed all the same
        answering(bare) {
            val shown = launch(MainActivity::class.java).get().findViewById<RecyclerView>(R.id.recyclervieworder)
            waitFor("the bare item") { shown.isShown && shown.adapter!!.itemCount == 1 }
        }
        // Home left before its list arrives: the late answer finds no screen and is dropped
        answering(bare, delayMs = 300) {
            // The screen is destroyed before the reply, which is delayed 300 ms. The loop idles 50
            // times with 20 ms sleeps, about 1000 ms, so the late reply arrives and its callback
            // runs; the test passes if nothing throws.
            launch(MainActivity::class.java).pause().stop().destroy()
            repeat(50) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        }
    }

    @Test
    fun searchDetailShowsMatchesAsListOrGridAndNoDataWhenNothingMatches() {
        val user = newUser("search")
        signIn(user)
        val word = unique("Zorb")
        postItem(user, "$word chair", price = "1500", category = "Home and Garden")
        postItem(user, "$word phone", price = "90000", category = "Mobile Phones")
        // The term carries its "name=" prefix, as the home screen passes it.
        val screen = search("name=$word", "")
        val list = screen.findViewById<RecyclerView>(R.id.recyclervieworder)
        // shown runs on every poll so rows are laid out as results arrive.
        waitFor("the results") {
            shown(screen)
            list.adapter!!.itemCount == 2
        }
        // The search list prints the price without grouping, unlike the home list.
        assertTrue(shown(screen).contains("$word phone\nMWK :   90000\nBlantyre\n"))
        assertTrue(shown(screen).contains("$word chair\nMWK :   1500\nBlantyre\n"))
        screen.findViewById<View>(R.id.grid_button).performClick()
        assertTrue(list.adapter is ProductAdapterGrid)
        assertEquals(2, list.adapter!!.itemCount)
        val grid = shown(screen)
        assertTrue(grid, grid.contains("$word chair\nMWK :   1500\nBlantyre\n"))
        // Another sort entry reloads; the grid lays out once before the reply, as a picture load makes it.
        screen.findViewById<Spinner>(R.id.spinner1).setSelection(2)
        // Runs main-looper tasks one at a time until the reload has emptied the adapter, stopping
        // before the reply fills it again.
        while (list.adapter!!.itemCount != 0) shadowOf(Looper.getMainLooper()).runOneTask()
        list.requestLayout()
        shown(screen)
        waitFor("the sorted results") { list.adapter!!.itemCount == 2 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val sorted = texts(screen)
        // With the third sort entry, the chair priced 1500 comes before the phone at 90000.
        assertTrue(sorted, sorted.contains("$word chair\n") && sorted.indexOf("$word chair\n") < sorted.indexOf("$word phone\n"))
        screen.findViewById<View>(R.id.list_button).performClick()
        assertTrue(list.adapter is ProductAdapterList)
        assertTrue(shown(screen).contains("$word phone\nMWK :   90000\nBlantyre\n"))

        val salt = unique("Salt")
        postItem(user, "$salt & Pepper")
        postItem(user, "$salt Lamp")
        // The "&" must reach the backend inside the name. If it split the query, the search would
        // be for the prefix alone and would also match the Lamp item.
        val pepper = search("name=$salt & Pepper", "")
        waitFor("the match") { shown(pepper).contains("$salt & Pepper") }
        assertFalse(shown(pepper).contains("$salt Lamp"))

        answering(bare) {
            val found = search("name=Bare", "").findViewById<RecyclerView>(R.id.recyclervieworder)
            waitFor("the bare item") { found.adapter!!.itemCount == 1 }
        }

        // An empty term with a category lists only that category's items.
        val phones = search("", "Mobile Phones")
        waitFor("the category's items") { shown(phones).contains("$word phone") }
        assertFalse(shown(phones).contains("$word chair"))

        val none = search("name=" + unique("Nothing"), "")
        waitFor("no_data") {
            shown(none)
            none.findViewById<View>(R.id.no_data).isShown
        }
        // No matches show no_data and hide the scroll view; its "Sell an item" row opens
        // MainActivity.
        assertFalse(none.findViewById<View>(R.id.scroll).isShown)
        withText(none.window.decorView, "Sell an item")!!.performClick()
        started(MainActivity::class.java)
    }

    @Test
    fun shopListsShopsAndShopDetailShowsItemsAndFollowsItsTopic() {
        signIn(newUser("shopper"))
        val shop = launch(Shop::class.java).get()
        val list = shop.findViewById<RecyclerView>(R.id.recyclervieworder)
        // The backend's seeded data holds two shops.
        waitFor("the shops") { list.adapter!!.itemCount == 2 }
        assertTrue(shown(shop).contains("Chisomo Motors\nReliable cars at fair prices\nBlantyre\n"))
        shop.findViewById<View>(R.id.grid_button).performClick()
        assertTrue(list.adapter is ProductAdapterGrid)
        val grid = shown(shop)
        assertTrue(grid, grid.contains("Lake Breeze Electronics\nGadgets for every home\nLilongwe\n"))
        shop.findViewById<View>(R.id.list_button).performClick()
        shown(shop)
        row(list, "Lake Breeze Electronics").performClick()
        val intent = started(ShopDetail::class.java)
        // The row passes the shop's topic string, which ShopDetail follows and unfollows.
        assertEquals("lake-breeze-electronics", intent.getStringExtra("topic"))

        val detail = launch(ShopDetail::class.java, intent).get()
        val follow = detail.findViewById<LikeButton>(R.id.thumb_button)
        waitFor("the shop's items") { follow.isEnabled }
        val texts = shown(detail)
        assertTrue(texts, texts.contains("Lake Breeze Electronics\nGadgets for every home\n"))
        assertTrue(texts, texts.contains("Samsung 43 inch Smart TV\nMWK :   450000\nLilongwe\n"))
        // Only this shop's items appear; items of the other shop are absent.
        assertFalse(texts.contains("Toyota"))
        follow.performClick()
        // The toast shows at once on click, before any reply.
        assertEquals("Subscribing..", ShadowToast.getTextOfLatestToast())
        waitFor("the follow") { ShadowToast.getTextOfLatestToast() == "You follow this shop" }
        // The button stays off while the follow request is in flight and comes back with its
        // reply.
        waitFor("the button back") { follow.isEnabled }
        follow.performClick()
        assertEquals("Unsubscribing..", ShadowToast.getTextOfLatestToast())
        waitFor("the unfollow") { ShadowToast.getTextOfLatestToast() == "You no longer follow this shop" }
        answering(bare) {
            val items = launch(ShopDetail::class.java, intent).get().findViewById<RecyclerView>(R.id.recyclerview_shop_products)
            waitFor("the bare item") { items.adapter?.itemCount == 1 }
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun detailShowsTheItemLikesAndUnlikesItAndMessagesTheSeller() {
        val seller = newUser("seller")
        val buyer = newUser("buyer")
        signIn(buyer)
        val name = unique("Bike")
        val id = postItem(seller, name, price = "2500000", category = "Cars", location = "Zomba", pictures = 2)
        val screen = loaded(detail(id))
        val texts = shown(screen)
        // The posting date shown is today, since the item was just created.
        assertTrue(texts, texts.contains("Ada Banda\n$name\n2,500,000\nLocation: Zomba\nPosted on ${LocalDate.now()}\nStatus: in stock\nA good $name\n"))
        val slider = screen.findViewById<SliderView>(R.id.imageSlider)
        assertEquals(2, slider.sliderAdapter.count)
        // the first picture (a red placeholder) shows; a swipe to the left shows the second (a blue one)
        fun centre() = (slider.findViewById<ImageView>(R.id.slider_image).drawable as? BitmapDrawable)?.bitmap?.let { it.getPixel(it.width / 2, it.height / 2) }
        waitFor("the first picture") { centre()?.let { Color.red(it) > Color.blue(it) } == true }
        val at = IntArray(2)
        slider.getLocationInWindow(at)
        // The swipe runs along the slider's middle. With a width of 1000 the x values are 800, 500
        // and 200, a leftward drag.
        val y = at[1] + slider.height / 2f
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 0.8f, MotionEvent.ACTION_MOVE to 0.5f, MotionEvent.ACTION_UP to 0.2f)) {
            // Dispatched through the decor view so the slider receives them as real touches.
            screen.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + x * slider.width, y, 0))
        }
        waitFor("the second picture") { centre()?.let { Color.blue(it) > Color.red(it) } == true }
        // The view-shop chip stays hidden for an item that belongs to no shop.
        assertFalse(screen.findViewById<View>(R.id.view_shop).isShown)

        val like = screen.findViewById<LikeButton>(R.id.thumb_button)
        assertFalse(like.isLiked)
        like.performClick()
        // The button is disabled until the reply arrives, so being enabled again marks the end of
        // the request.
        waitFor("the like") { like.isEnabled }
        // Reopening the item checks the state the server kept, not just the button.
        assertTrue(loaded(detail(id)).findViewById<LikeButton>(R.id.thumb_button).isLiked)
        like.performClick()
        waitFor("the unlike") { like.isEnabled }
        assertFalse(loaded(detail(id)).findViewById<LikeButton>(R.id.thumb_button).isLiked)
        // a like or unlike the server refuses leaves the button as it was, ready again
        fun refused(liked: Boolean) {
            // The server rejects this token, and the real one is restored afterwards.
            SharedPreferenceHelper.getInstance(app).put("token", "refused")
            like.performClick()
            waitFor("the refusal") { like.isEnabled }
            assertEquals(liked, like.isLiked)
            SharedPreferenceHelper.getInstance(app).put("token", buyer.token)
        }
        refused(false)
        like.performClick()
        waitFor("the like") { like.isEnabled }
        refused(true)

        val message = screen.findViewById<View>(R.id.message_seller)
        assertTrue(message.isEnabled)
        message.performClick()
        val chat = started(ChatActivity::class.java)
        val images = JSONObject(request("GET", "api/product/$id", null, buyer.token).second).getJSONArray("images")
        assertEquals(seller.username, chat.getStringExtra("username"))
        assertEquals("Ada Banda", chat.getStringExtra("name"))
        // pk is the seller's pk with "buying" appended, e.g. pk 12 gives "12buying".
        assertEquals("${seller.pk}buying", chat.getStringExtra("pk"))
        assertEquals(id, chat.getStringExtra("item_id"))
        // The image sent to chat is the item's second picture as the backend lists it.
        assertEquals(images.getJSONObject(1).getString("image"), chat.getStringExtra("imageurl"))
    }

    @Test
    fun detailShowsTheShopChipForShopItemsAndNoMessagingOnOwnItems() {
        val user = newUser("owner")
        signIn(user)
        val own = loaded(detail(postItem(user, unique("Desk"))))
        // On one's own item the message button stays off.
        assertFalse(own.findViewById<View>(R.id.message_seller).isEnabled)
        // messaging waits for the item: with no answer it stays off
        val vitzId = seededId("Toyota Vitz 2010")
        brokenNetwork { assertFalse(detail(vitzId).findViewById<View>(R.id.message_seller).isEnabled) }
        // opened with the plain id extra, an item without pictures can be messaged about all the same
        val noPictures = JSONObject(request("GET", "api/product/$vitzId", null, user.token).second).put("images", JSONArray()).toString()
        answering(noPictures) {
            // Opened with the plain "id" extra instead of the JSON "detail_activity" one.
            val plain = loaded(launch(DetailActivity::class.java, Intent(app, DetailActivity::class.java).putExtra("id", vitzId)).get())
            plain.findViewById<View>(R.id.message_seller).performClick()
        }
        val chat = started(ChatActivity::class.java)
        // With no pictures, the chat gets an empty imageurl.
        assertEquals(listOf(vitzId, ""), listOf(chat.getStringExtra("item_id"), chat.getStringExtra("imageurl")))

        val vitz = loaded(detail(seededId("Toyota Vitz 2010")))
        assertTrue(vitz.findViewById<View>(R.id.message_seller).isEnabled)
        // A shop item shows the shop's name and a "View shop" row before its own details.
        assertTrue(shown(vitz).startsWith("Chisomo Motors\nView shop\nToyota Vitz 2010\n6,500,000\n"))
        vitz.findViewById<View>(R.id.view_shop).performClick()
        val shop = started(ShopDetail::class.java)
        assertEquals("Chisomo Motors", shop.getStringExtra("name"))
        assertEquals("Reliable cars at fair prices", shop.getStringExtra("motto"))
        assertEquals("chisomo-motors", shop.getStringExtra("topic"))
        val shopDetail = launch(ShopDetail::class.java, shop).get()
        waitFor("the shop's items") { shopDetail.findViewById<View>(R.id.thumb_button).isEnabled }
        assertTrue(shown(shopDetail).contains("Toyota Vitz 2010"))
    }

    @Test
    fun detailAndShopReportServerErrorsAndKeepTheirButtonsOff() {
        val user = newUser("errors")
        signIn(user)
        // A missing item shows Volley's ClientError text, hides the spinner and keeps the like
        // button off.
        val gone = detail("999999")
        waitFor("the error") { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("ClientError"))
        assertFalse(gone.findViewById<View>(R.id.loading).isShown)
        assertFalse(gone.findViewById<View>(R.id.thumb_button).isEnabled)

        ShadowToast.reset()
        val deleted = newUser("deleted")
        signIn(deleted)
        // Deleting the account through the backend leaves its token stored on the device, so the
        // next request fails with AuthFailureError.
        request("GET", "api/delete_account/", null, deleted.token)
        detail(seededId("Honda Fit 2012"))
        waitFor("the auth error") { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("AuthFailureError"))

        ShadowToast.reset()
        signIn(user)
        // An unknown shop id fails the same way: a toast, no spinner, and the follow button stays
        // off.
        val shop = launch(ShopDetail::class.java, Intent(app, ShopDetail::class.java).putExtra("id", "999").putExtra("name", "Nowhere")
            .putExtra("motto", "").putExtra("image", "").putExtra("topic", "nowhere")).get()
        waitFor("the shop error") { ShadowToast.getTextOfLatestToast() != null }
        assertFalse(shop.findViewById<View>(R.id.loading).isShown)
        assertFalse(shop.findViewById<View>(R.id.thumb_button).isEnabled)
    }
}
