package veltavio.app.application

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.chip.Chip
import java.io.ByteArrayInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import veltavio.app.application.TestSupport.TestUser
import veltavio.app.application.TestSupport.launch
import veltavio.app.application.TestSupport.newUser
import veltavio.app.application.TestSupport.nextStarted
import veltavio.app.application.TestSupport.png
import veltavio.app.application.TestSupport.postItem
import veltavio.app.application.TestSupport.request
import veltavio.app.application.TestSupport.signIn
import veltavio.app.application.TestSupport.unique
import veltavio.app.application.TestSupport.waitFor
import veltavio.app.application.TestSupport.waitForStart
import veltavio.app.application.account.Settings
import veltavio.app.application.detail.DetailActivity
import veltavio.app.application.providers.SharedPreferenceHelper
import veltavio.app.application.ui.sell.EditActivity
import veltavio.app.application.ui.sell.LikedItems
import veltavio.app.application.ui.sell.SellFragment
import veltavio.app.application.ui.sell.SellingItems
import veltavio.app.application.ui.sell.Status_Item

@RunWith(RobolectricTestRunner::class)
class SellingJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val toast get() = ShadowToast.getTextOfLatestToast()

    @Before
    fun startBackend() = TestSupport.startBackend()

    /** A signed-in user with the storage and camera permissions granted, as the host would. */
    private fun seller(prefix: String): TestUser = newUser(prefix).also {
        signIn(it)
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
    }

    /** Lets a few display frames pass, so views that asked for a layout get one. */
    private fun frames() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun tab(main: MainActivity, id: Int): Fragment {
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = id
        frames()
        return main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment!!
    }

    private fun shown(list: RecyclerView): List<View> { frames(); return (0 until list.childCount).map { list.getChildAt(it) } }

    private fun row(list: RecyclerView, name: String) = shown(list).first { it.findViewById<TextView>(R.id.item_name).text == name }

    private fun names(list: RecyclerView) = shown(list).map { it.findViewById<TextView>(R.id.item_name).text.toString() }

    private fun byText(root: View, text: String): View =
        if (root is TextView && root.text.toString() == text) root
        else (0 until ((root as? ViewGroup)?.childCount ?: 0)).firstNotNullOf { runCatching { byText((root as ViewGroup).getChildAt(it), text) }.getOrNull() }

    /** Opens a row's sheet (its view_more) and clicks one of the sheet's entries. */
    private fun sheet(host: FragmentActivity, list: RecyclerView, name: String, entry: Int): View {
        row(list, name).findViewById<View>(R.id.view_more).performClick()
        frames()
        val sheet = host.supportFragmentManager.findFragmentByTag("ModalBottomSheet")!!.requireView()
        sheet.findViewById<View>(entry).performClick()
        frames()
        return sheet
    }

    private fun detail(user: TestUser, id: String) = JSONObject(request("GET", "api/product/$id", null, user.token).second)

    private fun selling(user: TestUser) = request("GET", "api/selling_items/", null, user.token).second

    private fun imageIds(item: JSONObject) = (0 until item.getJSONArray("images").length()).map { item.getJSONArray("images").getJSONObject(it).get("id").toString() }

    private fun started(type: Class<*>): Intent = nextStarted()!!.also { assertEquals(type.name, it.component!!.className) }

    private fun pick(activity: Activity, button: View, result: Intent) {
        button.performClick()
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.action)
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, result)
    }

    private fun sellTab(prefix: String): Triple<TestUser, MainActivity, SellFragment> {
        val user = seller(prefix)
        val main = launch(MainActivity::class.java).get()
        return Triple(user, main, tab(main, R.id.navigation_sell) as SellFragment)
    }

    private fun fill(sell: SellFragment, name: String) {
        sell.item.setText(name); sell.price.setText("150000"); sell.description.setText("Low mileage, one owner")
        sell.requireView().findViewById<Spinner>(R.id.location_spinner).setSelection(2)
        sell.requireView().findViewById<Spinner>(R.id.category_spinner).setSelection(1)
    }

    @Test
    fun sellTabChecksInOrderUploadsTwoPicksAndAPhotoAndTheItemShowsOnHome() {
        val (user, main, sell) = sellTab("sell")
        val root = sell.requireView()
        val post = root.findViewById<View>(R.id.post_item)
        val name = unique("Vitz ")
        post.performClick(); assertEquals("Please enter item name", sell.item.error)
        sell.item.setText(name)
        post.performClick(); assertEquals("Please enter item price", sell.price.error)
        sell.price.setText("150000")
        post.performClick(); assertEquals("Please select a Location", toast)
        root.findViewById<Spinner>(R.id.location_spinner).setSelection(2)
        post.performClick(); assertEquals("Please select Category", toast)
        root.findViewById<Spinner>(R.id.category_spinner).setSelection(1)
        post.performClick(); assertEquals("Please enter description of item", sell.description.error)
        sell.description.setText("Low mileage, one owner")
        post.performClick(); assertEquals("Please upload at least one picture", toast)

        val picks = listOf("front", "back").map { Uri.parse("content://gallery.example/images/$it.png") }
        picks.forEach { shadowOf(main.contentResolver).registerInputStreamSupplier(it) { ByteArrayInputStream(png()) } }
        pick(main, root.findViewById(R.id.upload_photo),
            Intent().apply { clipData = ClipData.newRawUri("", picks[0]).apply { addItem(ClipData.Item(picks[1])) } })
        root.findViewById<View>(R.id.take_photo).performClick()
        val camera = shadowOf(main).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        val output = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("veltavio.app.application.provider", output.authority)
        main.contentResolver.openOutputStream(output, "w")!!.use { it.write(png()) }
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null)
        val grid = root.findViewById<RecyclerView>(R.id.recyclerview_image_upload)
        assertEquals(3, shown(grid).size)

        post.performClick()
        waitFor("the upload") { toast == "Upload Success" }
        assertEquals("", sell.item.text.toString() + sell.price.text + sell.description.text)
        assertTrue(sell.ImageData.isEmpty() && post.isEnabled)
        assertEquals(0, shown(grid).size)

        val home = launch(MainActivity::class.java).get()
        val list = home.findViewById<RecyclerView>(R.id.recyclervieworder)
        waitFor("the item on Home") { list.adapter!!.itemCount > 0 && names(list).contains(name) }
        row(list, name).performClick()
        val detail = launch(DetailActivity::class.java, started(DetailActivity::class.java)).get()
        waitFor("the detail images") { detail.sliderapadter.count == 3 }
        val id = JSONObject(detail.intent.getStringExtra("detail_activity")!!).getString("id")
        val item = detail(user, id)
        assertEquals(listOf("150000", "Blantyre", "Cars", "Low mileage, one owner"),
            listOf(item.get("price").toString(), item.get("location"), item.get("category"), item.get("description")))
        for (i in 0 until 3) {
            val url = item.getJSONArray("images").getJSONObject(i).getString("image")
            assertTrue(png().contentEquals(URL(url).openStream().use { it.readBytes() }))
        }
    }

    @Test
    fun sellTabKeepsTheFormWhenTheUploadFails() {
        val (user, main, sell) = sellTab("failing")
        val root = sell.requireView()
        val name = unique("Fit ")
        fill(sell, name)
        pick(main, root.findViewById(R.id.upload_photo), Intent().setData(Uri.fromFile(File(app.cacheDir, "gone.png"))))
        root.findViewById<View>(R.id.post_item).performClick()
        waitFor("the failed upload") { toast?.startsWith("Upload Error") == true }
        assertEquals(name, sell.item.text.toString())
        assertTrue(sell.ImageData.size == 1 && root.findViewById<View>(R.id.post_item).isEnabled)
        assertEquals(View.GONE, sell.loading.visibility)

        val grid = root.findViewById<RecyclerView>(R.id.recyclerview_image_upload)
        shown(grid)[0].findViewById<View>(R.id.delete).performClick()
        val file = File(app.cacheDir, "kept.png").apply { writeBytes(png()) }
        pick(main, root.findViewById(R.id.upload_photo), Intent().setData(Uri.fromFile(file)))
        assertEquals(listOf(Uri.fromFile(file).toString()), sell.ImageData.map { it.url })
        SharedPreferenceHelper.getInstance(app).put("token", "not-a-token")
        root.findViewById<View>(R.id.post_item).performClick()
        waitFor("the refused upload") { toast?.contains("detail") == true }
        assertEquals(name, sell.item.text.toString())
        assertTrue(root.findViewById<View>(R.id.post_item).isEnabled)
        assertFalse(selling(user).contains(name))
    }

    @Test
    fun sellingItemsListsOwnItemsAndItsSheetViewsEditsSetsStatusAndDeletes() {
        val user = seller("lister")
        val keep = unique("Tv ")
        val drop = unique("Radio ")
        postItem(user, keep)
        val dropId = postItem(user, drop)
        val main = launch(MainActivity::class.java).get()
        main.selling_items(View(main))
        val selling = launch(SellingItems::class.java, started(SellingItems::class.java)).get()
        val list = selling.findViewById<RecyclerView>(R.id.recyclerview)
        waitFor("the selling list") { list.adapter!!.itemCount == 2 }
        assertEquals(setOf(keep, drop), names(list).toSet())

        sheet(selling, list, drop, R.id.view_item)
        assertEquals(dropId, JSONObject(started(DetailActivity::class.java).getStringExtra("detail_activity")!!).getString("id"))
        sheet(selling, list, drop, R.id.edit_item)
        assertEquals(dropId, started(EditActivity::class.java).getStringExtra("item_id"))
        val sheet = sheet(selling, list, drop, R.id.buy_item)
        assertEquals(drop, sheet.findViewById<TextView>(R.id.item_title).text.toString())
        assertEquals(listOf(dropId, drop), started(Status_Item::class.java).let { listOf(it.getStringExtra("item_id"), it.getStringExtra("item_name")) })

        sheet(selling, list, drop, R.id.delete_item)
        waitFor("the list without the deleted item") { list.adapter!!.itemCount == 1 }
        assertEquals(listOf(keep), names(list))
        assertEquals(404, request("GET", "api/product/$dropId", null, user.token).first)
    }

    @Test
    fun editLoadsTheItemDropsAServerImageAddsAPickAndPostsTheChange() {
        val user = seller("editor")
        val name = unique("Sofa ")
        val id = postItem(user, name, price = "5000", pictures = 2)
        val before = imageIds(detail(user, id))
        val edit = launch(EditActivity::class.java, Intent(app, EditActivity::class.java).putExtra("item_id", id)).get()
        waitFor("the item's fields and images") { edit.ImageData.size == 2 }
        assertEquals(listOf(name, "5000", "A good $name"), listOf(edit.item, edit.price, edit.description).map { it.text.toString() })
        val grid = edit.findViewById<RecyclerView>(R.id.recyclerview_image_upload)
        shown(grid)[0].findViewById<View>(R.id.delete).performClick()
        val file = File(app.cacheDir, "sofa-side.png").apply { writeBytes(png()) }
        pick(edit, edit.findViewById(R.id.upload_photo), Intent().setData(Uri.fromFile(file)))
        edit.item.setText("$name v2"); edit.price.setText("6500")
        edit.findViewById<Spinner>(R.id.location_spinner).setSelection(1)
        edit.findViewById<Spinner>(R.id.category_spinner).setSelection(5)
        edit.findViewById<View>(R.id.post_item).performClick()
        waitFor("the edit upload") { toast == "Upload Success" }

        val after = detail(user, id)
        assertEquals(listOf("$name v2", "6500", "Lilongwe", "Appliances"),
            listOf(after.getString("name"), after.get("price").toString(), after.getString("location"), after.getString("category")))
        val now = imageIds(after)
        assertEquals(2, now.size)
        assertFalse(now.contains(before[0]))
        assertTrue(now.contains(before[1]))
    }

    @Test
    fun editRefusesEmptyFieldsAndRemovingEveryImage() {
        val user = seller("strict")
        val name = unique("Desk ")
        val id = postItem(user, name)
        val edit = launch(EditActivity::class.java, Intent(app, EditActivity::class.java).putExtra("item_id", id)).get()
        waitFor("the item") { edit.ImageData.size == 1 }
        val post = edit.findViewById<View>(R.id.post_item)
        edit.item.setText(" "); post.performClick(); assertEquals("Please enter item name", edit.item.error)
        edit.item.setText(name); edit.price.setText(""); post.performClick(); assertEquals("Please enter item price", edit.price.error)
        edit.price.setText("1"); edit.description.setText(""); post.performClick(); assertEquals("Please enter description of item", edit.description.error)
        edit.description.setText("Oak")
        shown(edit.findViewById(R.id.recyclerview_image_upload))[0].findViewById<View>(R.id.delete).performClick()
        post.performClick()
        assertEquals("Please upload at least one picture", toast)
        assertTrue(post.isEnabled)
        val stored = detail(user, id)
        assertEquals(listOf(name, 1), listOf(stored.getString("name"), stored.getJSONArray("images").length()))
    }

    @Test
    fun statusShowsTheStoredChipAndSavesAnother() {
        val user = seller("status")
        val name = unique("Bike ")
        val id = postItem(user, name)
        val intent = Intent(app, Status_Item::class.java).putExtra("item_id", id).putExtra("item_name", name)
        val status = launch(Status_Item::class.java, intent).get()
        waitFor("the stored status") { status.findViewById<View>(R.id.chip_selection).visibility == View.VISIBLE }
        assertTrue(status.findViewById<Chip>(R.id.chip_1).isChecked)
        assertEquals(name, status.findViewById<TextView>(R.id.toolbartitle).text.toString())
        status.findViewById<Chip>(R.id.chip_3).performClick()
        byText(status.window.decorView, "Save status").performClick()
        waitForStart("SellingItems").also { assertEquals(SellingItems::class.java.name, it.component!!.className) }
        assertEquals("sold out", JSONObject(request("GET", "api/status/$id", null, user.token).second).getString("status"))

        val again = launch(Status_Item::class.java, intent).get()
        waitFor("the saved status") { again.findViewById<Chip>(R.id.chip_3).isChecked }
        assertFalse(again.findViewById<Chip>(R.id.chip_1).isChecked)
    }

    @Test
    fun likedItemsListsLikesAndItsSheetViewsAndUnlikes() {
        val owner = newUser("owner")
        val kept = unique("Lamp ")
        val unliked = unique("Chair ")
        val keptId = postItem(owner, kept)
        val unlikedId = postItem(owner, unliked)
        val user = seller("fan")
        for (id in listOf(keptId, unlikedId)) request("POST", "api/like/", JSONObject().put("item_id", id).toString(), user.token)
        val liked = launch(LikedItems::class.java).get()
        val list = liked.findViewById<RecyclerView>(R.id.recyclerview)
        waitFor("the liked list") { list.adapter!!.itemCount == 2 }
        assertEquals(setOf(kept, unliked), names(list).toSet())

        val sheet = sheet(liked, list, unliked, R.id.liked_sheet_view)
        assertEquals(unliked, sheet.findViewById<TextView>(R.id.liked_sheet_title).text.toString())
        assertEquals(unlikedId, JSONObject(started(DetailActivity::class.java).getStringExtra("detail_activity")!!).getString("id"))
        sheet(liked, list, unliked, R.id.liked_sheet_unlike)
        waitFor("the list without the unliked item") { list.adapter!!.itemCount == 1 }
        assertEquals(listOf(kept), names(list))
        val stored = JSONArray(request("GET", "api/liked_items/", null, user.token).second).getJSONObject(0).getJSONArray("product")
        assertEquals(listOf(keptId), (0 until stored.length()).map { stored.getJSONObject(it).get("id").toString() })
    }

    @Test
    fun emptyListsShowNoData() {
        seller("newcomer")
        val selling = launch(SellingItems::class.java).get()
        val liked = launch(LikedItems::class.java).get()
        waitFor("both empty lists") {
            selling.findViewById<View>(R.id.no_data).visibility == View.VISIBLE && liked.findViewById<View>(R.id.no_data).visibility == View.VISIBLE
        }
        assertEquals(View.GONE, selling.findViewById<View>(R.id.recyclerview).visibility)
        assertEquals(View.GONE, liked.findViewById<View>(R.id.shimmer_view_container).visibility)
    }

    @Test
    fun accountTabShowsTheUserAndItsRowsOpenTheirScreens() {
        val user = newUser("account")
        uploadProfilePicture(user)
        signIn(user)
        val main = launch(MainActivity::class.java).get()
        val root = tab(main, R.id.navigation_account).requireView()
        assertEquals("Ada Banda", root.findViewById<TextView>(R.id.user_name).text.toString())
        assertEquals("@${user.username}", root.findViewById<TextView>(R.id.user).text.toString())
        val picture = root.findViewById<ImageView>(R.id.profile_image)
        waitFor("the profile picture") { picture.drawable is BitmapDrawable }

        byText(root, "Liked items").performClick(); started(LikedItems::class.java)
        byText(root, "Items I am selling").performClick(); started(SellingItems::class.java)
        byText(root, "Settings").performClick(); started(Settings::class.java)
        byText(root, "Create a shop").performClick()
        val browse = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW to "https://shopsite.example/create_shop", browse.action to browse.dataString)
        byText(root, "Log out").performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Are you sure you want to logout?", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        frames()
        assertTrue(SharedPreferenceHelper.getInstance(app).getBoolean("is_logged_in"))
        assertEquals(null, nextStarted())
    }

    private fun uploadProfilePicture(user: TestUser) {
        val boundary = "----picture${System.nanoTime()}"
        val body = ("--$boundary\r\nContent-Disposition: form-data; name=\"itemparameters\"\r\n\r\n{\"token\":\"${user.token}\"}\r\n" +
            "--$boundary\r\nContent-Disposition: form-data; name=\"profile_picture\"; filename=\"me.png\"\r\nContent-Type: image/png\r\n\r\n").toByteArray() +
            png() + "\r\n--$boundary--\r\n".toByteArray()
        val connection = URL(BackendServer.baseUrl() + "api/upload_profile_picture/").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        connection.outputStream.use { it.write(body) }
        assertEquals(200, connection.responseCode)
    }
}
