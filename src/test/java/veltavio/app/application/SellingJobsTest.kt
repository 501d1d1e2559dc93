/*
 * Drives the app's selling screens under Robolectric against a local backend: the Sell tab form,
 * EditActivity, Status_Item, the selling and liked lists with their bottom sheets, and the Account
 * tab. Each test signs in a fresh user, seeds items over HTTP through TestSupport, then clicks
 * views and runs the main looper with frames or waitFor until the app's background answers land.
 * Results are checked in three places: on screen, in the intents the app starts (taken off a queue
 * one at a time), and in what the backend stores, read back with request. Gallery and camera
 * results are supplied by answering the activity's started-for-result intents.
 */
package veltavio.app.application

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.chip.Chip
import java.io.ByteArrayInputStream
import java.io.File
import java.net.HttpURLConnection
import java.nio.file.Files
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import veltavio.app.application.TestSupport.TestUser
import veltavio.app.application.TestSupport.answering
import veltavio.app.application.TestSupport.brokenNetwork
import veltavio.app.application.TestSupport.launch
import veltavio.app.application.TestSupport.newUser
import veltavio.app.application.TestSupport.nextStarted
import veltavio.app.application.TestSupport.png
import veltavio.app.application.TestSupport.postItem
import veltavio.app.application.TestSupport.request
import veltavio.app.application.TestSupport.signIn
import veltavio.app.application.TestSupport.unique
import veltavio.app.application.TestSupport.waitFor
import veltavio.app.application.account.Settings
import veltavio.app.application.detail.DetailActivity
import veltavio.app.application.providers.SharedPreferenceHelper
import veltavio.app.application.ui.sell.EditActivity
import veltavio.app.application.ui.sell.LikedItems
import veltavio.app.application.ui.sell.SellFragment
import veltavio.app.application.ui.sell.SellingItems
import veltavio.app.application.ui.sell.Status_Item

/** Selling: the Sell tab, editing, item status, selling and liked items with their sheets, and the Account tab. */
@RunWith(RobolectricTestRunner::class)
class SellingJobsTest {
    /**
     * A getter, so each use reads the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Null when no toast has been shown; assertions read it right after a click, so only the most
     * recent message counts.
     */
    private val toast: String? get() = ShadowToast.getTextOfLatestToast()

    /**
     * Runs before every test so both the HTTP helpers and the app have a backend to reach.
     */
    @Before
    fun startBackend() = TestSupport.startBackend()

    /** A signed-in user; permissions granted and Pictures inside external storage, as on a device. */
    private fun seller(prefix: String): TestUser = newUser(prefix).also {
        // Writes the token and profile fields to shared preferences, so screens launched
        // afterwards act as this user.
        signIn(it)
        // Must happen before any screen opens the camera, since the photo file is made below the
        // Pictures directory this resolves.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        // Granted up front so the pick and photo buttons go straight to their intents instead of
        // asking first, which only the permission test exercises.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, CAMERA)
    }

    /** Where the app's Pictures folder would be, a link into a plain file: no folder can be made there. */
    private fun noPicturesFolder() {
        // Moves the public directories under the cache, where the Pictures path can be shaped by
        // the next two steps.
        ShadowEnvironment.setExternalStoragePublicDirectory(File(app.cacheDir, "external").toPath())
        // An empty regular file; no path below it can ever be a directory.
        val blocker = File(app.cacheDir, "blocker").apply { writeText("") }
        // Pictures/Veltavio becomes a symbolic link to blocker/x, so creating that folder fails
        // and the take_photo handler has to show its error toast.
        Files.createSymbolicLink(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Veltavio").toPath(), File(blocker, "x").toPath())
    }

    /**
     * Advances the main looper's clock by 100 ms, running posted work and short transitions such
     * as navigation and sheets; it does not wait for background threads, which is what waitFor is
     * for.
     */
    private fun frames() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * Selects a bottom-navigation item, lets navigation settle and returns the fragment now shown;
     * callers cast it to the tab's class.
     */
    private fun tab(main: MainActivity, id: Int) = main.run {
        findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = id
        frames()
        shownTab(this)
    }

    /** The fragment of the tab on screen. */
    private fun shownTab(main: MainActivity) =
        main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment!!

    /**
     * These helpers look up by id below the receiver; a missing view throws at once, failing the
     * test where the wrong id is used.
     */
    private fun View.click(id: Int) = findViewById<View>(id).performClick()
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * single() throws when no view or several views carry the text, so a label must be unambiguous
     * on the screen.
     */
    private fun View.byText(text: String) = ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.single()
    /**
     * Sets spinners by position, not by value; position 0 counts as nothing chosen, and for
     * example spin(2, 1) is stored as Blantyre and Cars.
     */
    private fun View.spin(location: Int, category: Int) {
        findViewById<Spinner>(R.id.location_spinner).setSelection(location)
        findViewById<Spinner>(R.id.category_spinner).setSelection(category)
    }
    /**
     * Runs frames first so the adapter's latest data is laid out; only attached children are
     * returned, so rows off screen are missing.
     */
    private fun shown(list: RecyclerView): List<View> {
        frames()
        return (0 until list.childCount).map { list.getChildAt(it) }
    }
    private fun names(list: RecyclerView) = shown(list).map { it.text(R.id.item_name) }
    /**
     * first throws when no shown row carries the name.
     */
    private fun row(list: RecyclerView, name: String) = shown(list).first { it.text(R.id.item_name) == name }

    /** Opens a row's sheet through its view_more and clicks one of the sheet's entries. */
    private fun sheet(host: FragmentActivity, list: RecyclerView, name: String, entry: Int): View {
        // The row's view_more opens the sheet, which is then found by the fragment tag
        // ModalBottomSheet; requireView throws if it has no view yet.
        row(list, name).click(R.id.view_more)
        frames()
        // The sheet's view is returned after the entry click so callers can still read its own
        // texts, such as its title.
        return host.supportFragmentManager.findFragmentByTag("ModalBottomSheet")!!.requireView().also {
            it.click(entry)
            frames()
        }
    }

    /**
     * Reads the item as the backend stores it, authenticated by the user's token; the status code
     * is dropped, so a failed read fails when the body is parsed.
     */
    private fun detail(user: TestUser, id: String) = JSONObject(request("GET", "api/product/$id", null, user.token).second)
    /**
     * Image ids as strings in the backend's order; the edit test compares them before and after to
     * see which picture went.
     */
    private fun ids(item: JSONObject) = item.getJSONArray("images").let { a -> (0 until a.length()).map { a.getJSONObject(it).get("id").toString() } }
    /**
     * Takes the next started intent off the queue and checks its target class; each call consumes
     * one, so calls must follow the order of starts.
     */
    private fun started(type: Class<*>): Intent = nextStarted()!!.also { assertEquals(type.name, it.component!!.className) }
    /**
     * DetailActivity gets the item as a JSON string under detail_activity; only its id is
     * compared.
     */
    private fun shownId(intent: Intent) = JSONObject(intent.getStringExtra("detail_activity")!!).getString("id")
    /**
     * Opens EditActivity fully set up for the item id; its fields load in the background, so
     * callers waitFor them.
     */
    private fun edit(id: String) = launch(EditActivity::class.java, Intent(app, EditActivity::class.java).putExtra("item_id", id)).get()

    /** Clicks a pick button and answers the app's chooser as a gallery would. */
    private fun pick(activity: Activity, button: View, result: Intent) {
        button.performClick()
        // Reading the started-for-result intent also removes it, so the next read sees the one
        // after.
        val chooser = shadowOf(activity).nextStartedActivityForResult
        // The button must have started a GET_CONTENT chooser.
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.action)
        // Delivers RESULT_OK with the given data or clipData to the activity, as a gallery
        // returning would.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, result)
    }

    /**
     * User, MainActivity and Sell fragment, in that order, for destructuring by the tests.
     */
    private fun sellTab(prefix: String) = seller(prefix).let { launch(MainActivity::class.java).get().let { main -> Triple(it, main, tab(main, R.id.navigation_sell) as SellFragment) } }

    @Test
    fun sellTabChecksFieldsUploadsPicksAndAPhotoAndHomeShowsTheItem() {
        val (user, main, sell) = sellTab("sell")
        val root = sell.requireView()
        val post = root.findViewById<View>(R.id.post_item)
        val name = unique("Vitz ")
        // Each click stops at the first missing input, in the order name, price, location,
        // category, description, pictures, which is why the fields are filled one by one.
        post.performClick()
        assertEquals("Please enter item name", sell.item.error)
        sell.item.setText(name)
        post.performClick()
        assertEquals("Please enter item price", sell.price.error)
        sell.price.setText("150000")
        post.performClick()
        assertEquals("Please select a Location", toast)
        // Location 2 with category still at 0 counts as no category.
        root.spin(2, 0)
        post.performClick()
        assertEquals("Please select Category", toast)
        root.spin(2, 1)
        post.performClick()
        assertEquals("Please enter description of item", sell.description.error)
        sell.description.setText("Low mileage")
        post.performClick()
        assertEquals("Please upload at least one picture", toast)

        // Two content URIs whose streams the shadow resolver serves as the PNG, so the app reads
        // them like gallery files.
        val picks = listOf("front", "back").map { Uri.parse("content://gallery.example/images/$it.png") }
        picks.forEach { shadowOf(main.contentResolver).registerInputStreamSupplier(it) { ByteArrayInputStream(png()) } }
        // Both picks go in one ClipData, the shape a multi-select gallery returns.
        pick(main, root.findViewById(R.id.upload_photo), Intent().apply { clipData = ClipData.newRawUri("", picks[0]).apply { addItem(ClipData.Item(picks[1])) } })
        root.click(R.id.take_photo)
        val camera = shadowOf(main).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // Writes the photo where the capture intent's EXTRA_OUTPUT points, as a camera app does
        // before returning OK with no data.
        main.contentResolver.openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!, "w")!!.use { it.write(png()) }
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null)
        val grid = root.findViewById<RecyclerView>(R.id.recyclerview_image_upload)
        // Two picks and one photo give three rows in the upload grid.
        assertEquals(3, shown(grid).size)

        post.performClick()
        // The upload answers off the main thread, so the toast is polled.
        waitFor("the upload") { toast == "Upload Success" }
        // The three fields joined must be empty: the form resets after success.
        assertEquals("", "${sell.item.text}${sell.price.text}${sell.description.text}")
        // After success the picked images are cleared and posting is enabled again.
        assertTrue(sell.ImageData.isEmpty() && post.isEnabled && shown(grid).isEmpty())

        // A new MainActivity opens on Home, whose list is loaded from the backend.
        val list = launch(MainActivity::class.java).get().findViewById<RecyclerView>(R.id.recyclervieworder)
        waitFor("the item on Home") { list.adapter!!.itemCount > 0 && names(list).contains(name) }
        row(list, name).performClick()
        // DetailActivity is launched with the very intent the row click started, so it shows what
        // Home passed.
        val detail = launch(DetailActivity::class.java, started(DetailActivity::class.java)).get()
        waitFor("the detail images") { detail.sliderAdapter.count == 3 }
        val item = detail(user, shownId(detail.intent))
        // Spinner positions (2, 1) were stored as Blantyre and Cars.
        assertEquals(listOf("150000", "Blantyre", "Cars", "Low mileage"), listOf("price", "location", "category", "description").map { item.get(it).toString() })
        // Each stored image is fetched by its URL and must equal the PNG byte for byte.
        item.getJSONArray("images").let { a -> (0 until 3).forEach { assertArrayEquals(png(), URL(a.getJSONObject(it).getString("image")).readBytes()) } }

        // the Sell tab made anew while the camera is open (a rotation) takes the photo
        val again = launch(MainActivity::class.java)
        // Starts the camera from a fresh Sell tab and holds its result back.
        tab(again.get(), R.id.navigation_sell).requireView().click(R.id.take_photo)
        val photo = shadowOf(again.get()).nextStartedActivityForResult
        // Recreates the activity and its fragments, as a rotation does, before the result arrives.
        again.recreate()
        frames()
        // Delivers the result with the original request code to the recreated activity; the new
        // SellFragment must still know the output URI to add it.
        shadowOf(again.get()).callOnActivityResult(photo.requestCode, Activity.RESULT_OK, null)
        val made = shownTab(again.get()) as SellFragment
        // Exactly one image, whose url is the EXTRA_OUTPUT of the intent sent before the
        // recreation.
        assertEquals(listOf(photo.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT).toString()), made.ImageData.map { it.url })
    }

    @Test
    fun sellTabKeepsTheFormWhenTheUploadFails() {
        val (_, main, sell) = sellTab("failing")
        val root = sell.requireView()
        val post = root.findViewById<View>(R.id.post_item)
        val name = unique("Fit ")
        sell.item.setText(name)
        sell.price.setText("9000")
        sell.description.setText("Blue")
        root.spin(1, 1)
        // A file URI to a file that was never written, so reading it fails during the upload.
        pick(main, root.findViewById(R.id.upload_photo), Intent().setData(Uri.fromFile(File(app.cacheDir, "gone.png"))))
        post.performClick()
        // The error toast begins with Upload Error and carries details after it.
        waitFor("the failed upload") { toast?.startsWith("Upload Error") == true }
        assertEquals(name, sell.item.text.toString())
        // On failure the form keeps its one image, posting is enabled again and the loading
        // indicator is hidden.
        assertTrue(sell.ImageData.size == 1 && post.isEnabled && sell.loading.visibility == View.GONE)

        // The first row's delete removes it from ImageData at once.
        shown(root.findViewById(R.id.recyclerview_image_upload))[0].click(R.id.delete)
        assertTrue(sell.ImageData.isEmpty())
        // A zero-byte file is accepted as a pick, so the refusal has to come after posting.
        val empty = File(app.cacheDir, "empty.png").apply { writeBytes(ByteArray(0)) }
        pick(main, root.findViewById(R.id.upload_photo), Intent().setData(Uri.fromFile(empty)))
        post.performClick()
        // The refusal names image0, the first file field of the upload.
        waitFor("the refused upload") { toast?.contains("The picture image0 is missing.") == true }
        assertTrue(sell.item.text.toString() == name && post.isEnabled)
    }

    @Test
    fun sellTabAsksForPermissionsAndTakesNoPhotoWithoutAPicturesFolder() {
        seller("camera")
        // Denied so the first upload click has to request them.
        shadowOf(app).denyPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, CAMERA)
        val main = launch(MainActivity::class.java).get()
        val sell = tab(main, R.id.navigation_sell) as SellFragment
        // the permissions granted in the system dialog open the chooser
        sell.requireView().click(R.id.upload_photo)
        // The last permission request the activity made, with its request code.
        val asked = shadowOf(main).lastRequestedPermission
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, CAMERA)
        // Calls the activity's result handler with every permission granted; the chooser that
        // follows shows the pick resumed after the grant.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(main).nextStartedActivityForResult.intent.action)
        // no Pictures folder: no camera, a message
        noPicturesFolder()
        sell.requireView().click(R.id.take_photo)
        assertEquals("Something went wrong", toast)
        // generateSequence stops at the first null, so this drains every queued start and checks
        // that none is a capture.
        assertTrue(generateSequence { shadowOf(main).nextStartedActivityForResult }.none { it.intent.action == MediaStore.ACTION_IMAGE_CAPTURE })
    }

    @Test
    fun sellingItemsAndItsSheetViewEditStatusAndDelete() {
        val user = seller("lister")
        val keep = unique("Tv ")
        val drop = unique("Radio ")
        // Seeded over HTTP before the screen opens, so its first load returns both.
        postItem(user, keep)
        val dropId = postItem(user, drop)
        val selling = launch(SellingItems::class.java).get()
        val list = selling.findViewById<RecyclerView>(R.id.recyclerview)
        // The count confirms both arrived; names are then compared as a set, so order does not
        // matter.
        waitFor("the selling list") { list.adapter!!.itemCount == 2 }
        assertEquals(setOf(keep, drop), names(list).toSet())

        // Each sheet call opens the same row's sheet anew; an entry that starts an activity is
        // checked with started right away, so no intent stays queued.
        sheet(selling, list, drop, R.id.view_item)
        assertEquals(dropId, shownId(started(DetailActivity::class.java)))
        sheet(selling, list, drop, R.id.edit_item)
        assertEquals(dropId, started(EditActivity::class.java).getStringExtra("item_id"))
        // buy_item starts Status_Item, and the sheet's title shows the item name.
        assertEquals(drop, sheet(selling, list, drop, R.id.buy_item).text(R.id.item_title))
        val status = started(Status_Item::class.java)
        assertEquals(listOf(dropId, drop), listOf(status.getStringExtra("item_id"), status.getStringExtra("item_name")))

        // delete_item must leave the list with one row once it reloads.
        sheet(selling, list, drop, R.id.delete_item)
        waitFor("the list without the deleted item") { list.adapter!!.itemCount == 1 }
        assertEquals(listOf(keep), names(list))
    }

    @Test
    fun editLoadsDropsAnImageAddsOneAndPosts() {
        val user = seller("editor")
        val name = unique("Sofa ")
        // Two pictures, so one can be dropped and one must survive.
        val id = postItem(user, name, price = "5000", pictures = 2)
        // Image ids before editing, in stored order.
        val before = ids(detail(user, id))
        val edit = edit(id)
        // ImageData fills from the server; two entries mean the load finished.
        waitFor("the item's fields and images") { edit.ImageData.size == 2 }
        assertEquals(listOf(name, "5000", "A good $name"), listOf(edit.item, edit.price, edit.description).map { it.text.toString() })
        val grid = edit.findViewById<RecyclerView>(R.id.recyclerview_image_upload)
        // Drops the first stored image.
        shown(grid)[0].click(R.id.delete)
        pick(edit, edit.findViewById(R.id.upload_photo), Intent().setData(Uri.fromFile(File(app.cacheDir, "side.png").apply { writeBytes(png()) })))
        assertEquals(3, shown(grid).size)
        edit.item.setText("$name v2")
        edit.price.setText("6500")
        // Positions 1 and 5 become Lilongwe and Appliances, as the check below shows.
        edit.window.decorView.spin(1, 5)
        edit.window.decorView.click(R.id.post_item)
        waitFor("the edit upload") { toast == "Upload Success" }
        // A successful edit empties the grid.
        assertEquals(0, shown(grid).size)

        val after = detail(user, id)
        assertEquals(listOf("$name v2", "6500", "Lilongwe", "Appliances"), listOf("name", "price", "location", "category").map { after.get(it).toString() })
        val now = ids(after)
        // Two images remain: the first stored one is gone, the second kept, and the new pick
        // added.
        assertTrue(now.size == 2 && !now.contains(before[0]) && now.contains(before[1]))
    }

    @Test
    fun editOfOnlyThePriceKeepsLocationAndCategory() {
        val user = seller("pricer")
        // Values unlike postItem's defaults, so the check below tells kept choices from defaults.
        val id = postItem(user, unique("Fridge "), location = "Lilongwe", category = "Appliances")
        val edit = edit(id)
        // One loaded image means the stored fields are in place before the price changes; the
        // spinners are left untouched.
        waitFor("the item") { edit.ImageData.size == 1 }
        edit.price.setText("7000")
        edit.window.decorView.click(R.id.post_item)
        waitFor("the edit upload") { toast == "Upload Success" }
        val after = detail(user, id)
        assertEquals(listOf("7000", "Lilongwe", "Appliances"), listOf("price", "location", "category").map { after.get(it).toString() })
    }

    @Test
    fun editRefusesEmptyFieldsAndRemovingEveryImage() {
        val user = seller("strict")
        val name = unique("Desk ")
        val id = postItem(user, name)
        val edit = edit(id)
        waitFor("the item") { edit.ImageData.size == 1 }
        val post = edit.findViewById<View>(R.id.post_item)
        // A lone space counts as an empty name.
        edit.item.setText(" ")
        post.performClick()
        assertEquals("Please enter item name", edit.item.error)
        edit.item.setText(name)
        edit.price.setText("")
        post.performClick()
        assertEquals("Please enter item price", edit.price.error)
        edit.price.setText("1")
        edit.description.setText("")
        post.performClick()
        assertEquals("Please enter description of item", edit.description.error)
        edit.description.setText("Oak")
        // Removes the only image, so posting must be refused.
        shown(edit.findViewById(R.id.recyclerview_image_upload))[0].click(R.id.delete)
        post.performClick()
        assertTrue(toast == "Please upload at least one picture" && post.isEnabled)
        val stored = detail(user, id)
        // The backend still has the old name and its single image: nothing was sent.
        assertEquals(listOf(name, 1), listOf(stored.getString("name"), stored.getJSONArray("images").length()))
        // Without a Pictures folder the edit screen's camera button shows the same message as the
        // Sell tab.
        noPicturesFolder()
        edit.window.decorView.click(R.id.take_photo)
        assertEquals("Something went wrong", toast)
    }

    @Test
    fun statusShowsTheStoredChipAndSavesAnother() {
        val user = seller("status")
        val name = unique("Bike ")
        val id = postItem(user, name)
        val intent = Intent(app, Status_Item::class.java).putExtra("item_id", id).putExtra("item_name", name)
        val status = launch(Status_Item::class.java, intent).get()
        // The chip group is awaited visible before any chip is read.
        waitFor("the stored status") { status.findViewById<View>(R.id.chip_selection).visibility == View.VISIBLE }
        // A new item shows chip_1 checked.
        assertTrue(status.findViewById<Chip>(R.id.chip_1).isChecked)
        assertEquals(name, status.window.decorView.text(R.id.toolbartitle))
        status.findViewById<Chip>(R.id.chip_3).performClick()
        // a second tap leaves the checked chip checked
        status.findViewById<Chip>(R.id.chip_3).performClick()
        assertTrue(status.findViewById<Chip>(R.id.chip_3).isChecked)
        // The save button is found by its label.
        status.window.decorView.byText("Save status").performClick()
        // Saving ends by opening SellingItems; the backend is read only after that.
        waitFor("SellingItems to open") { nextStarted()?.component?.className == SellingItems::class.java.name }
        // chip_3 is stored as sold out.
        assertEquals("sold out", JSONObject(request("GET", "api/status/$id", null, user.token).second).getString("status"))

        // Reopened with the same intent, the saved chip comes back checked and chip_1 is not.
        val again = launch(Status_Item::class.java, intent).get()
        waitFor("the saved status") { again.findViewById<Chip>(R.id.chip_3).isChecked }
        assertFalse(again.findViewById<Chip>(R.id.chip_1).isChecked)
    }

    @Test
    fun likedItemsListsLikesAndItsSheetViewsAndUnlikes() {
        // Items belong to another user, so the fan likes items it does not sell.
        val owner = newUser("owner")
        val kept = unique("Lamp ")
        val unliked = unique("Chair ")
        val ids = listOf(postItem(owner, kept), postItem(owner, unliked))
        val user = seller("fan")
        // Likes go straight to the backend, one POST per item id.
        for (id in ids) request("POST", "api/like/", JSONObject().put("item_id", id).toString(), user.token)
        val liked = launch(LikedItems::class.java).get()
        val list = liked.findViewById<RecyclerView>(R.id.recyclerview)
        waitFor("the liked list") { list.adapter!!.itemCount == 2 }
        assertEquals(setOf(kept, unliked), names(list).toSet())

        // liked_sheet_view starts DetailActivity, and the sheet's title shows the item name.
        assertEquals(unliked, sheet(liked, list, unliked, R.id.liked_sheet_view).text(R.id.liked_sheet_title))
        assertEquals(ids[1], shownId(started(DetailActivity::class.java)))
        // Unliking must leave one row once the list reloads.
        sheet(liked, list, unliked, R.id.liked_sheet_unlike)
        waitFor("the list without the unliked item") { list.adapter!!.itemCount == 1 }
        assertEquals(listOf(kept), names(list))
    }

    @Test
    fun emptySellingAndLikedListsShowNoData() {
        seller("newcomer")
        // A fresh user with no items and no likes.
        val screens = listOf(launch(SellingItems::class.java).get(), launch(LikedItems::class.java).get())
        waitFor("both empty lists") { screens.all { it.findViewById<View>(R.id.no_data).visibility == View.VISIBLE } }
        // Empty lists hide both the list and its shimmer placeholder.
        assertTrue(screens.all { listOf(R.id.recyclerview, R.id.shimmer_view_container).all { id -> it.findViewById<View>(id).visibility == View.GONE } })
        // an item without pictures, price or location is listed all the same
        answering("""[{"id": 7, "name": "Bare", "images": []}]""") {
            // Every request, this list's included, gets the one-item JSON from the local fake
            // server.
            val list = launch(SellingItems::class.java).get().findViewById<RecyclerView>(R.id.recyclerview)
            waitFor("the bare item") { list.adapter!!.itemCount == 1 }
        }
        // a list whose answer breaks off stops its placeholder too
        brokenNetwork {
            val selling = launch(SellingItems::class.java).get()
            waitFor("the placeholder to stop") { selling.findViewById<View>(R.id.shimmer_view_container).visibility == View.GONE }
        }
    }

    @Test
    fun accountTabShowsTheUserAndItsRowsOpenScreens() {
        val user = newUser("account")
        // Uploaded before the tab opens so the header has a picture to load.
        uploadProfilePicture(user)
        signIn(user)
        val root = tab(launch(MainActivity::class.java).get(), R.id.navigation_account).requireView()
        // Shows the first and last name joined, and the username after an @.
        assertEquals(listOf("Ada Banda", "@${user.username}"), listOf(root.text(R.id.user_name), root.text(R.id.user)))
        // The picture loads in the background; a BitmapDrawable shows it arrived.
        waitFor("the profile picture") { root.findViewById<ImageView>(R.id.profile_image).drawable is BitmapDrawable }

        // Each row starts its screen; started consumes and checks them in turn.
        root.byText("Liked items").performClick()
        started(LikedItems::class.java)
        root.byText("Items I am selling").performClick()
        started(SellingItems::class.java)
        root.byText("Settings").performClick()
        started(Settings::class.java)
        root.byText("Create a shop").performClick()
        // Create a shop starts a VIEW intent for a fixed web address.
        val browse = nextStarted()!!
        assertEquals(listOf(Intent.ACTION_VIEW, "https://shopsite.example/create_shop"), listOf(browse.action, browse.dataString))
        root.byText("Log out").performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Are you sure you want to logout?", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The negative button cancels the logout.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        frames()
        // Still logged in and no screen started.
        assertTrue(SharedPreferenceHelper.getInstance(app).getBoolean("is_logged_in") && nextStarted() == null)
    }

    /** Gives the user a profile picture the way Settings uploads it. */
    private fun uploadProfilePicture(user: TestUser) {
        // A hand-built multipart body with boundary xq7b: an itemparameters part holding the token
        // as JSON, then the PNG as profile_picture.
        val c = URL(BackendServer.baseUrl() + "api/upload_profile_picture/").openConnection() as HttpURLConnection
        c.doOutput = true
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=xq7b")
        c.outputStream.use { it.write(("--xq7b\r\nContent-Disposition: form-data; name=\"itemparameters\"\r\n\r\n{\"token\":\"${user.token}\"}\r\n--xq7b\r\n" +
            "Content-Disposition: form-data; name=\"profile_picture\"; filename=\"me.png\"\r\n\r\n").toByteArray() + png() + "\r\n--xq7b--\r\n".toByteArray()) }
        // Anything but 200 fails the test here, before signIn.
        assertEquals(200, c.responseCode)
    }
}
