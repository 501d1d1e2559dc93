/*
 * Lets a seller edit an existing listing. It loads the item by id from the server, shows its
 * fields and pictures, lets the user add photos from the camera or a file chooser, and posts the
 * changes as a multipart upload. onCreate binds the views, reads item_id from the intent extras
 * and calls populateData. The Volley response from populateData fills the form and seeds ImageData
 * with the server's pictures. Picked or captured images arrive through onActivityResult and go
 * into the same ImageData list that EditImageAdapter shows. upload_product walks that list to
 * build the delete list, the counts and the files to send. The post and photo buttons stay
 * disabled until the load succeeds.
 */
package veltavio.app.application.ui.sell

import android.Manifest
import android.app.AlertDialog
import android.content.ClipData
import android.content.ContentValues.TAG
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.AuthFailureError
import com.android.volley.NoConnectionError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.material.snackbar.Snackbar

import java.io.File
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap

import veltavio.app.application.R
import veltavio.app.application.adapters.EditImageAdapter
import veltavio.app.application.datamodels.EditImageDataModel
import veltavio.app.application.network.VolleyController
import veltavio.app.application.providers.SharedPreferenceHelper
import veltavio.app.application.providers.SpacesItemDecoration

import net.gotev.uploadservice.data.UploadInfo
import net.gotev.uploadservice.exceptions.UploadError
import net.gotev.uploadservice.exceptions.UserCancelledUploadException
import net.gotev.uploadservice.network.ServerResponse
import net.gotev.uploadservice.observer.request.RequestObserverDelegate
import net.gotev.uploadservice.protocols.multipart.MultipartUploadRequest

import org.json.JSONObject

/**
 * Screen for changing a listing that already exists; everything it edits is keyed by item_id,
 * which comes from the launching intent.
 */
class EditActivity : AppCompatActivity() {
    private var recyclerView: RecyclerView? = null
    private lateinit var image_adapter: EditImageAdapter
    /**
     * Shared with EditImageAdapter, which is built on this same list, so every add or clear here
     * must be followed by notifyDataSetChanged. Entries loaded from the server have type "server"
     * and status "live". Picked or captured ones have type "client" and the string status "null".
     * Entries whose status is "deleted" are not counted as pictures in upload_product but go into
     * its delete list.
     */
    var ImageData: MutableList<EditImageDataModel> = ArrayList()
    lateinit var item: EditText
    lateinit var price: EditText
    lateinit var description: EditText
    private lateinit var category_spinner: Spinner
    private lateinit var location_spinner: Spinner
    lateinit var post_item: Button
    private lateinit var take_photo: Button
    private lateinit var upload_btn: Button
    /**
     * Request codes that tell apart the permission request, the file chooser result and the camera
     * result in the callbacks below.
     */
    private val REQUEST_CODE_PERMISSIONS = 1
    private val REQUEST_CODE_READ_STORAGE = 2
    private val REQUEST_CODE_CAMERA = 3
    lateinit var loading: ProgressBar
    private lateinit var location_adapter: ArrayAdapter<CharSequence>
    private lateinit var category_adapter: ArrayAdapter<CharSequence>
    /**
     * Content uri of the photo file the camera is asked to write; set in takePicture and read back
     * when the camera result arrives.
     */
    private lateinit var file: Uri
    /**
     * Listing id taken from the "item_id" extra; it is used in the detail url and sent again as
     * "id" in the upload payload.
     */
    private lateinit var item_id: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit)

        item = findViewById(R.id.item)
        price = findViewById(R.id.price)
        description = findViewById(R.id.description)
        post_item = findViewById(R.id.post_item)
        take_photo = findViewById(R.id.take_photo)
        location_spinner = findViewById(R.id.location_spinner)
        category_spinner = findViewById(R.id.category_spinner)

        // Both buttons stay off until populateData has filled the form, so an upload cannot start
        // from empty fields or a half-loaded image list.
        post_item.isEnabled = false
        take_photo.isEnabled = false

        loading = findViewById(R.id.loading)

        recyclerView = findViewById(R.id.recyclerview_image_upload)
        // The adapter gets the ImageData list itself, so later changes to that list show up on the
        // grid after a notify.
        image_adapter = EditImageAdapter(this, ImageData)
        recyclerView?.adapter = image_adapter
        upload_btn = findViewById(R.id.upload_photo)
        upload_btn.setOnClickListener(View.OnClickListener { //runtime permissions exist from Marshmallow on
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                askForPermission()
            } else {
                showChooser()
            }
        })
        // Three columns with 50 px gaps and no outer edge spacing.
        val spanCount = 3 // 3 columns
        resources.getDimensionPixelSize(R.dimen.spacing)
        val spacing = 50 // 50px
        val includeEdge = false
        recyclerView!!.addItemDecoration(SpacesItemDecoration(spanCount, spacing, includeEdge))
        // The grid span is the spanCount given to SpacesItemDecoration, so the spacing is computed
        // for the right column count.
        val mLayoutManager = GridLayoutManager(applicationContext, spanCount)
        recyclerView!!.layoutManager = mLayoutManager
        // The spinner adapters are built here but only attached in the load response, just before
        // the saved location and category are selected by value.
        location_adapter = ArrayAdapter.createFromResource(this, R.array.location_names, R.layout.spinner_custom_layout)
        location_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        category_adapter = ArrayAdapter.createFromResource(this, R.array.categories, R.layout.spinner_custom_layout)
        category_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val bundle = intent.extras
        if (bundle != null) {
            // The id must be present before populateData runs, because that call reads item_id to
            // build the url.
            item_id = bundle.getString("item_id").toString()
        }
        post_item.setOnClickListener(View.OnClickListener { upload_product() })
        // With the camera already granted the photo is taken at once; otherwise the shared
        // permission request runs first.
        take_photo.setOnClickListener(View.OnClickListener { //Ask for permission here
            val permission_camera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            if (permission_camera != PackageManager.PERMISSION_GRANTED) {
                askForPermission()
            } else {
                takePicture()
            }
        })
        populateData()
    }

    /**
     * Loads the listing with a GET to the product detail url plus item_id. On success it fills the
     * text fields, selects the spinner entries that match the saved strings and appends each
     * server image to ImageData. On any failure it hides the progress bar and shows a toast.
     */
    fun populateData() {
        loading!!.visibility = View.VISIBLE
        val url = getString(R.string.product_detail_url) + item_id
        val objectRequest: JsonObjectRequest = object : JsonObjectRequest(
                Request.Method.GET, url, JSONObject(),
                Response.Listener { response ->
                    loading!!.visibility = View.GONE
                    item!!.setText(response.getString("name"))
                    price!!.setText(response.getString("price"))
                    location_spinner.adapter = location_adapter
                    category_spinner.adapter = category_adapter
                    // getPosition finds the entry whose text equals the server's value, so the
                    // server's location and category strings must match the resource array
                    // entries.
                    location_spinner.setSelection(location_adapter.getPosition(response.getString("location")))
                    category_spinner.setSelection(category_adapter.getPosition(response.getString("category")))
                    description!!.setText(response.getString("description"))
                    // The form is now filled, so posting and photo taking are allowed from here
                    // on.
                    post_item.isEnabled = true
                    take_photo.isEnabled = true
                    val format = DecimalFormat("#,###")
                    format.format(java.lang.Double.valueOf(response["price"].toString()))
                    val imagesLength = response.getJSONArray("images").length()
                    // Each server picture gets its id kept, so that a later delete can name it in
                    // the upload payload.
                    for (i in 0 until imagesLength) {
                        //Get the image
                        val images = response.getJSONArray("images")
                        val image = images.getJSONObject(i)
                        val imageModel = EditImageDataModel()

                        //Stick the image to EditImageDataModel
                        imageModel.id = image["id"].toString()
                        imageModel.url = image["image"] as String?
                        imageModel.type = "server" // Set the type to server
                        imageModel.status = "live"

                        //Add the image to the array list
                        ImageData.add(imageModel)
                        image_adapter!!.notifyDataSetChanged()
                    }
                }, Response.ErrorListener { error ->
        if (error is TimeoutError || error is NoConnectionError) { //This indicates that the request has either timed out or there is no connection
            loading!!.visibility = View.GONE
            Toast.makeText(this@EditActivity, "Check your internet connection", Toast.LENGTH_SHORT).show()
        } else if (error is AuthFailureError) {
            loading!!.visibility = View.GONE
            Toast.makeText(this@EditActivity, error.toString(), Toast.LENGTH_SHORT).show()
        } else if (error is ServerError) {
            loading!!.visibility = View.GONE
            Toast.makeText(this@EditActivity, error.toString(), Toast.LENGTH_SHORT).show()
        } else if (error is NoConnectionError) {
            loading!!.visibility = View.GONE
            Toast.makeText(this@EditActivity, "No internet connection", Toast.LENGTH_SHORT).show()
        } else {
            // Any other error, a malformed response among them, also hides the progress bar.
            loading!!.visibility = View.GONE
            Toast.makeText(this@EditActivity, "Something went wrong", Toast.LENGTH_SHORT).show()
        }
    }) {
            // Every detail request carries the saved login token in an Authorization header of the
            // form "Token <value>".
            override fun getHeaders(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["Content-Type"] = "application/json"
                params["Authorization"] = "Token " + SharedPreferenceHelper.getInstance(applicationContext).getString("token")
                return params
            }

            override fun getPriority(): Request.Priority {
                return Request.Priority.NORMAL
            }
        }
        // The request runs on the shared Volley queue, and its listeners run later on the main
        // thread.
        VolleyController.getInstance(this@EditActivity).addToRequestQueue(objectRequest)
    }

    /**
     * Starts the system camera and asks it to write the full-size image to a new file in the app's
     * Pictures folder. The FileProvider authority string must match a provider declared for the
     * app, or getUriForFile throws.
     */
    fun takePicture() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val mediaFile: File? = getOutputMediaFile()
        val mediaUri: Uri? = if (mediaFile != null) {
            FileProvider.getUriForFile(this, "veltavio.app.application.provider", mediaFile)
        } else {
            null
        }
        // The uri is kept in a field because the camera writes to EXTRA_OUTPUT, and the result
        // intent need not carry the image. onActivityResult reads it from here. If the Pictures
        // folder cannot be created, mediaFile is null and no photo is taken.
        file = mediaUri ?: return Toast.makeText(this, "Something went wrong", Toast.LENGTH_SHORT).show()
        intent.putExtra(MediaStore.EXTRA_OUTPUT, file)
        // The result comes back in onActivityResult with REQUEST_CODE_CAMERA.
        startActivityForResult(intent, REQUEST_CODE_CAMERA)
    }

    //this is an intent to get file to upload
    private fun showChooser() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        startActivityForResult(intent, REQUEST_CODE_READ_STORAGE)
    }

    /**
     * Only RESULT_OK is handled, so a cancelled chooser or camera adds nothing. Every new image
     * becomes a "client" entry whose url is the content uri as a string. The upload later sends
     * that string as the file to attach.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        super.onActivityResult(requestCode, resultCode, resultData)
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_READ_STORAGE) {
                if (resultData != null) {
                    // A multi-select result puts its uris in clipData. A single pick may come back
                    // only in data, so both are checked, clipData first. For example, picking
                    // three images gives three client entries in ImageData.
                    if (resultData.clipData != null) {
                        val count: Int = resultData.clipData!!.itemCount
                        for (i in 0 until count) {
                            val item: ClipData.Item = resultData.clipData!!.getItemAt(i)
                            val uri: Uri = item.getUri()
                            Log.d("Uri Selected", uri.toString())
                            try {
                                val imageUrl = EditImageDataModel()
                                imageUrl.url = uri.toString()
                                imageUrl.type = "client"
                                imageUrl.status = "null"
                                ImageData.add(imageUrl)
                                image_adapter!!.notifyDataSetChanged()
                            } catch (e: Exception) {
                                Log.e(TAG, "File select error", e)
                            }
                        }
                    } else if (resultData.data != null) {
                        val fileUri = resultData.data
                        Log.i(TAG, "Uri = $fileUri")
                        try {
                            val imageUrl = EditImageDataModel()
                            imageUrl.url = fileUri.toString()
                            imageUrl.type ="client"
                            imageUrl.status = "null"
                            ImageData.add(imageUrl)
                            image_adapter!!.notifyDataSetChanged()
                        } catch (e: Exception) {
                            Log.e(TAG, "File select error", e)
                        }
                    }
                }
            } else if (requestCode == REQUEST_CODE_CAMERA) {
                // The camera result intent is not read here; the image is the file whose uri was
                // saved in takePicture.
                val imageUrl = EditImageDataModel()
                imageUrl.url = file.toString()
                imageUrl.type = "client"
                imageUrl.status = "null"
                ImageData.add(imageUrl)
                image_adapter!!.notifyDataSetChanged()
            }
        }
    }

    //To get the file path
    private fun getOutputMediaFile(): File? {
        val mediaStorageDir = File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), "Veltavio")
        // A null return means the Veltavio folder under Pictures neither existed nor could be
        // created.
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null
            }
        }

        // Create a media file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        return File(mediaStorageDir.path + File.separator +
                "IMG_" + timeStamp + ".jpg")
    }

    /**
     * Checks read storage, write storage and camera together. If all are held it opens the file
     * chooser; otherwise it asks for all three, either directly or from a snackbar when Android
     * says a rationale should be shown.
     */
    private fun askForPermission() { //Asking for the permission from the user
        val READ_STORAGE: Int = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
        val WRITE_STORAGE: Int = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val CAMERA: Int = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when all three
        // are granted. For example, one denial gives -1 and the request path is taken.
        if (READ_STORAGE + WRITE_STORAGE + CAMERA != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE) && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA), REQUEST_CODE_PERMISSIONS)
            } else {
                // The snackbar stays until dismissed, and its ENABLE action repeats the same
                // three-permission request.
                Snackbar.make(findViewById(android.R.id.content),
                        "Please grant permissions to write data in sdcard",
                        Snackbar.LENGTH_INDEFINITE)
                        .setAction("ENABLE") { ActivityCompat.requestPermissions(this@EditActivity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA), REQUEST_CODE_PERMISSIONS) }.show()
            }
        } else {
            showChooser()
        }
    }

    /**
     * Handles the answer to the three-permission request; other request codes go to the base
     * class.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            // Only the first entry, which is read storage in the requested order, decides whether
            // the chooser opens.
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { //Selecting file from filemanager
                showChooser()
            } else {
                Toast.makeText(this, "Permission Denied!", Toast.LENGTH_SHORT).show()
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Builds a confirm dialog about storage access, where OK runs the given listener and Cancel
     * only closes it.
     */
    private fun showMessageOKCancel(okListener: DialogInterface.OnClickListener) {
        val dialog: AlertDialog? = AlertDialog.Builder(this)
                .setMessage("You need to grant access to Read External Storage")
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
        // The button colors are set in the show listener because an AlertDialog's buttons exist
        // only once it is shown.
        dialog?.setOnShowListener(DialogInterface.OnShowListener {
            val btnPositive: Button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            btnPositive.setTextColor(ContextCompat.getColor(this@EditActivity, android.R.color.holo_blue_light))
            val btnNegative: Button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            btnNegative.setTextColor(ContextCompat.getColor(this@EditActivity, android.R.color.holo_red_light))
        })
        dialog?.show()
    }

    /**
     * Checks the three text fields and then walks ImageData to collect deleted image ids, count
     * the remaining pictures and count the new ones. It then sends one multipart POST holding a
     * JSON parameter and every non-server image as a file. At least one non-deleted picture is
     * required.
     */
    fun upload_product() {
        val item = item!!.text.toString().trim { it <= ' ' }
        val price = price!!.text.toString().trim { it <= ' ' }
        val description = description!!.text.toString().trim { it <= ' ' }

        // Whitespace-only input fails these checks. The payload below sends the trimmed text.
        if (TextUtils.isEmpty(item)) {
            this.item!!.error = "Please enter item name"
            this.item!!.requestFocus()
            return
        }
        if (TextUtils.isEmpty(price)) {
            this.price!!.error = "Please enter item price"
            this.price!!.requestFocus()
            return
        }
        if (TextUtils.isEmpty(description)) {
            this.description!!.error = "Please enter description of item"
            this.description!!.requestFocus()
            return
        }
        //Collect the deleted items
        val parent = JSONObject()
        val child = JSONObject()
        var imageCount: Int = 0 // This variable indicates the number of available images in the images
        var count: Int = 1 // This is the index of the next deleted item
        var new_pictures: Int = 0
        // For example, four entries (server live, server deleted, client, client deleted) give
        // delete1 for the second entry's id, imageCount 2 and new_pictures 1.
        for (model in ImageData) {
            if (model.status == "deleted") {
                child.put("delete$count", model.id)
                parent.put("delete", child)
                count++
                continue
            }
            else{
                imageCount++
                if(model.type == "client"){
                    new_pictures++
                }
            }
        }
        // Pictures marked deleted do not count, so a listing whose pictures were all deleted
        // cannot be posted without adding one.
        if (imageCount == 0){
            Toast.makeText(this, "Please upload at least one picture", Toast.LENGTH_SHORT).show()
            return
        }
        val data: MutableMap<String, String> = HashMap()
        data.put("item", item)
        data.put("id", item_id)
        data.put("new_picture", new_pictures.toString())
        data.put("price", price)
        // The spinners send their displayed text, the same strings the load step matched against.
        data.put("location", location_spinner!!.selectedItem.toString())
        data.put("category", category_spinner!!.selectedItem.toString())
        data.put("description", description)
        // The token is sent inside the JSON body here, not as a header as in the detail request.
        val token: String = SharedPreferenceHelper.getInstance(applicationContext).getString("token")
        data.put("token", token)
        // "index" carries the number of non-deleted pictures, and "new_picture" the number of
        // those that are client additions.
        data.put("index", imageCount.toString())
        parent.put("item_data", JSONObject(data))

        loading!!.visibility = View.VISIBLE
        Toast.makeText(this, "Uploading your product. Stay in this Window until it is done or it may return an error"
                , Toast.LENGTH_SHORT).show()
        // The post button stays off until one of the observer callbacks below turns it back on, so
        // a second tap cannot start a parallel upload.
        post_item.isEnabled = false
        MultipartUploadRequest(this, getString(R.string.edit_url))
                .setMethod("POST")
                .addParameter("itemparameters", parent.toString())
                .apply {
                    // Files are named image1, image2 and so on in list order, counting only
                    // entries whose type is not "server". For example, a list of server, client,
                    // client attaches image1 and image2.
                    var c = 1
                    for (model in ImageData){
                        if (model.type != "server"){
                            this.addFileToUpload(model.url.toString(), "image$c")
                            c++
                        }
                    }
                }
                .subscribe(this, this, object : RequestObserverDelegate { // starting the upload
                    // After a successful post the form and the image list are emptied and the post
                    // button is enabled again.
                    override fun onSuccess(context: Context, uploadInfo: UploadInfo, serverResponse: ServerResponse) {
                        Toast.makeText(context, "Upload Success", Toast.LENGTH_SHORT).show()
                        ImageData!!.clear()
                        image_adapter.notifyDataSetChanged()
                        this@EditActivity.item!!.setText("")
                        this@EditActivity.price!!.setText("")
                        this@EditActivity.description!!.setText("")
                        this@EditActivity.post_item.isEnabled = true
                        this@EditActivity.loading!!.visibility = View.GONE
                    }

                    override fun onProgress(context: Context, uploadInfo: UploadInfo) {
                    }

                    // Every failure branch hides the progress bar and enables the post button
                    // again, so the user can retry. The branches differ only in the log line and
                    // the toast.
                    override fun onError(context: Context, uploadInfo: UploadInfo, exception: Throwable) {
                        if (exception is UserCancelledUploadException) { // If this is the exception, this is when the user cancels the upload
                            Log.e("RECEIVER", "Error, user cancelled upload: $uploadInfo")
                            this@EditActivity.post_item.isEnabled = true
                            Toast.makeText(context, "Upload Cancelled", Toast.LENGTH_SHORT).show()
                            this@EditActivity.loading!!.visibility = View.GONE
                        } else if (exception is UploadError) { // If this is the exception, this is when there is an error from the server
                            Log.e("RECEIVER", "Error, upload error: " + exception.serverResponse)
                            Toast.makeText(context, "Upload Error. Contact system admin on sysadmin@marketplace.example", Toast.LENGTH_SHORT).show()
                            this@EditActivity.loading!!.visibility = View.GONE
                            this@EditActivity.post_item.isEnabled = true
                        } else { // If this is the exception, something went wrong while upload
                            Log.e("RECEIVER", "Error: $uploadInfo", exception)
                            this@EditActivity.post_item.isEnabled = true
                            Toast.makeText(context, "Upload Error. Contact system admin on sysadmin@marketplace.example", Toast.LENGTH_SHORT).show()
                            this@EditActivity.loading!!.visibility = View.GONE
                        }
                    }

                    override fun onCompleted(context: Context, uploadInfo: UploadInfo) {
                    }

                    override fun onCompletedWhileNotObserving() {
                    }
                })
    }
}
