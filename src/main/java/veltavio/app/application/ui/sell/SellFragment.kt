/*
 * Lets a user list an item for sale: images picked from the gallery or shot with the camera are
 * gathered into ImageData, shown in a three-column grid, and sent with the checked form as one
 * multipart POST. The photo buttons go through runtime permission checks first, and a granted
 * request opens the gallery chooser. Each picker or camera result comes back through
 * onActivityResult, which appends to ImageData and refreshes the adapter. The camera path stores
 * its target Uri in file before launching; onSaveInstanceState keeps it and onCreateView reads it
 * back. A successful upload clears the images and text fields.
 */
package veltavio.app.application.ui.sell

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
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
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import veltavio.app.application.R
import veltavio.app.application.adapters.ImageUploadAdapter
import veltavio.app.application.datamodels.ImageDataModel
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
 * ImageData is shared by the grid adapter, the result handlers and the upload, and each change to
 * it is followed by notifyDataSetChanged so the grid matches the list.
 */
class SellFragment : Fragment() {
    private lateinit var sellViewModel: SellViewModel
    /**
     * Each entry's url is a Uri string from the picker or the FileProvider, and its position in
     * the list gives its upload part name.
     */
    var ImageData: MutableList<ImageDataModel> = ArrayList()
    private var recyclerView: RecyclerView? = null
    private lateinit var adapter: ImageUploadAdapter
    /**
     * These request codes keep the two activity results and the permission request apart;
     * onActivityResult and onRequestPermissionsResult branch on them.
     */
    private val REQUEST_CODE_PERMISSIONS = 1
    private val REQUEST_CODE_READ_STORAGE = 2
    private val REQUEST_CODE_CAMERA = 3
    private lateinit var upload_btn: Button
    private lateinit var take_photo: Button
    lateinit var item: EditText
    lateinit var price: EditText
    private lateinit var location_spinner: Spinner
    private lateinit var category_spinner: Spinner
    lateinit var description: EditText
    lateinit var post_item: Button
    lateinit var loading: ProgressBar
    /**
     * Target Uri for the camera photo; as a lateinit it holds a value only after takePicture set
     * it or onCreateView restored it.
     */
    private lateinit var file: Uri


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        sellViewModel =
                ViewModelProviders.of(this).get(SellViewModel::class.java)
        val root = inflater.inflate(R.layout.activity_sell, container, false)
        // Restoring the camera target here means a photo that finishes while the fragment was
        // rebuilt still finds its Uri.
        savedInstanceState?.getParcelable<Uri>("file")?.let { file = it }
        recyclerView = root.findViewById(R.id.recyclerview_image_upload)

        adapter = ImageUploadAdapter(context!!, ImageData)

        item = root.findViewById(R.id.item)
        price = root.findViewById(R.id.price)
        description = root.findViewById(R.id.description)
        post_item = root.findViewById(R.id.post_item)
        take_photo = root.findViewById(R.id.take_photo)
        loading = root.findViewById(R.id.loading)
        post_item.setOnClickListener {
            upload_product()
        }
        recyclerView?.adapter = adapter
        val spanCount = 3 // 3 columns
        resources.getDimensionPixelSize(R.dimen.spacing)
        // The decoration gets a fixed 50 pixels between the cells of a grid with spanCount
        // columns.
        val spacing = 50 // 50px
        val includeEdge = false
        recyclerView!!.addItemDecoration(SpacesItemDecoration(spanCount, spacing, includeEdge))

        location_spinner = root.findViewById(R.id.location_spinner)
        category_spinner = root.findViewById(R.id.category_spinner)

        // The grid's column count and the decoration's spanCount come from the same value, so they
        // stay in step.
        recyclerView!!.layoutManager = GridLayoutManager(context, spanCount)
        upload_btn = root.findViewById(R.id.upload_photo)
        upload_btn.setOnClickListener {
            // Before Android M, permissions are granted at install, so the chooser opens straight
            // away.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                askForPermission()
            } else {
                showChooser()
            }
        }
        take_photo.setOnClickListener {
            // Only the camera permission is checked here; if it is missing, askForPermission asks
            // for all three.
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                askForPermission()
            } else {
                takePicture()
            }

        }

        // This local adapter shadows the image adapter field, which stays bound to the grid, and
        // it is reused for both spinners. Position 0 of each array counts as nothing chosen in
        // upload_product.
        var adapter =
                ArrayAdapter.createFromResource(requireContext(), R.array.location_names, R.layout.spinner_custom_layout)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        location_spinner.adapter = adapter
        adapter = ArrayAdapter.createFromResource(requireContext(), R.array.categories, R.layout.spinner_custom_layout)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        category_spinner.adapter = adapter
        return root
    }

    /**
     * Sets file, which the camera branch of onActivityResult reads. An instance made anew while the
     * camera is open (after a rotation, say) reads it back from the saved state.
     */
    fun takePicture() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // photo is null when the folder could not be created; then no photo is taken.
        val photo = getOutputMediaFile() ?: return Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show()
        // The authority must match the FileProvider declared for this app, or getUriForFile
        // throws.
        file = FileProvider.getUriForFile(
                requireContext(),
                "veltavio.app.application.provider",
                photo)
        // With EXTRA_OUTPUT the camera writes the image to this Uri, so the camera branch of
        // onActivityResult uses file rather than the result intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, file)
        startActivityForResult(intent, REQUEST_CODE_CAMERA)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Reading an unset lateinit throws, so nothing is saved before the first photo.
        if (::file.isInitialized) outState.putParcelable("file", file)
    }

    /**
     * Opens a picker for any image type that may return several Uris at once; CATEGORY_OPENABLE
     * limits it to content that can be opened as a stream. The answer arrives in onActivityResult
     * under REQUEST_CODE_READ_STORAGE.
     */
    private fun showChooser() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        startActivityForResult(intent, REQUEST_CODE_READ_STORAGE)
    }

    /**
     * Cancelled results are ignored. A multi-select pick arrives as ClipData, so that is checked
     * before getData, which a single pick fills. For example, choosing three images adds three
     * entries in ClipData order and refreshes the grid after each.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        super.onActivityResult(requestCode, resultCode, resultData)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_READ_STORAGE) {
                if (resultData != null) {
                    if (resultData.getClipData() != null) {
                        val count: Int = resultData.clipData!!.itemCount

                        for (i in 0 until count) {
                            val item = resultData.clipData!!.getItemAt(i)
                            val uri = item.uri
                            Log.d("Uri Selected", uri.toString())
                            try {
                                val image = ImageDataModel()
                                image.url = uri.toString()
                                ImageData.add(image)
                                adapter.notifyDataSetChanged()
                            } catch (e: java.lang.Exception) {
                                Log.e(TAG, "File select error", e)
                            }
                        }
                    } else if (resultData.getData() != null) {
                        val uri: Uri? = resultData.data
                        Log.i(TAG, "Uri = " + uri.toString())
                        try {
                            val image = ImageDataModel()
                            image.url = uri.toString()
                            ImageData.add(image)
                            adapter.notifyDataSetChanged()
                        } catch (e: java.lang.Exception) {
                            Log.e(TAG, "File select error", e)
                        }
                    }
                }
            } else if (requestCode == REQUEST_CODE_CAMERA) {
                // The photo is added by its FileProvider Uri; the image behind it is whatever the
                // camera wrote to that file.
                val image = ImageDataModel()
                image.url = file.toString()
                ImageData.add(image)
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Returns null only when the Veltavio folder under public Pictures is absent and cannot be
     * made. The name is IMG_ plus a timestamp to the second, so two photos in the same second get
     * the same path. The file itself is not created here; the camera writes it.
     */
    private fun getOutputMediaFile(): File? {
        val mediaStorageDir = File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES
                ), "Veltavio")
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null
            }
        }
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        return File(mediaStorageDir.path + File.separator + "IMG_" + timeStamp + ".jpg")
    }

    private fun askForPermission() {
        val read_permission = ContextCompat.checkSelfPermission(context!!,
                Manifest.permission.READ_EXTERNAL_STORAGE)
        val write_permission = ContextCompat.checkSelfPermission(context!!,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val camera = ContextCompat.checkSelfPermission(context!!,
                Manifest.permission.CAMERA)
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when all three
        // are granted. With one denied the sum is -1 and the request path runs. When all are
        // granted the chooser opens, even if the camera button called this.
        if (read_permission + write_permission + camera != PackageManager.PERMISSION_GRANTED) {
            // This is true when the user has refused a permission before without asking not to be
            // asked again. The Snackbar then explains first and requests only when ENABLE is
            // tapped.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                            context as Activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                    || ActivityCompat.shouldShowRequestPermissionRationale(
                            context as Activity, Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) || ActivityCompat.shouldShowRequestPermissionRationale(
                            context as Activity, Manifest.permission.CAMERA
                    )) {
                Snackbar.make((context as Activity).findViewById(android.R.id.content), "Please grant permissions to write data in sdcard",
                        Snackbar.LENGTH_INDEFINITE).setAction("ENABLE") {
                    requestPermissions(
                            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA),
                            REQUEST_CODE_PERMISSIONS
                    )
                }.show()

            } else {
                requestPermissions(
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA),
                        REQUEST_CODE_PERMISSIONS
                )
            }
        } else {
            showChooser()
        }
    }

    /**
     * Only grantResults[0], the read-storage result in the order requested, decides, and success
     * opens the chooser whichever button started the request. An empty array comes when the
     * request is interrupted, which counts as denied.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            REQUEST_CODE_PERMISSIONS -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showChooser()
                } else {
                    Toast.makeText(context, "Permission Denied!", Toast.LENGTH_SHORT).show()
                }
            }
            else -> {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    /**
     * Builds an OK/Cancel dialog. Button colours are set in the show listener because getButton
     * has no buttons to return until the dialog is shown.
     */
    private fun showMessageOKCancel(okListener: DialogInterface.OnClickListener) {
        val dialog: AlertDialog? = AlertDialog.Builder(context)
                .setMessage("You need to grant access to Read External Storage")
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
        if (dialog != null) {
            dialog.setOnShowListener(DialogInterface.OnShowListener { dialogInterface: DialogInterface? ->
                 if (context != null) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                            ContextCompat.getColor(context!!, android.R.color.holo_blue_light))
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                            ContextCompat.getColor(context!!, android.R.color.holo_red_light))
                 }

            })
        }
        if (dialog != null) {
            dialog.show()
        }
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure, marking the field or
     * showing a toast; only a full pass builds and starts the request.
     */
    fun upload_product() {
        // The trimmed copies gate validation and are what the map below sends.
        val item_str = item.getText().toString().trim { it <= ' ' }
        // The trim removes every leading and trailing character at or below a space, so control
        // characters go too, and a field of only spaces counts as empty.
        val price_str = price.getText().toString().trim { it <= ' ' }
        val desc_str = description.getText().toString().trim { it <= ' ' }
        if (TextUtils.isEmpty(item_str)) {
            item.setError("Please enter item name")
            item.requestFocus()
            return
        } else if (TextUtils.isEmpty(price_str)) {
            price.setError("Please enter item price")
            price.requestFocus()
            return
        } else if (location_spinner.getSelectedItemPosition() == 0) {
            Toast.makeText(context, "Please select a Location", Toast.LENGTH_SHORT).show()
            return
        } else if (category_spinner.getSelectedItemPosition() == 0) {
            Toast.makeText(context, "Please select Category", Toast.LENGTH_SHORT).show()
            return
        } else if (TextUtils.isEmpty(desc_str)) {
            description.setError("Please enter description of item")
            description.requestFocus()
            return
        } else if (ImageData.size == 0) {
            Toast.makeText(context, "Please upload at least one picture", Toast.LENGTH_SHORT).show()
            return
        }
        // The text values travel together as one JSON string in the itemparameters field. For
        // example, a chair priced 40 with two images gives
        // {"item":"chair","price":"40",...,"index":"2"}, with key order not fixed because a
        // HashMap backs it.
        val map: MutableMap<String, String> = HashMap()
        map["item"] = item_str
        map["price"] = price_str
        map["location"] = location_spinner.getSelectedItem().toString()
        map["category"] = category_spinner.getSelectedItem().toString()
        map["description"] = desc_str
        // The stored token travels inside the JSON, not as a header.
        map["token"] = SharedPreferenceHelper.getInstance(context).getString("token")
        // index tells the receiver how many image parts follow, named image0 up to one less than
        // index.
        map["index"] = ImageData.size.toString()

        val jsonObject = JSONObject(map)

        // Only started while the fragment is attached to a context
        val startUpload = { context: Context, lifecycleOwner: LifecycleOwner ->
            loading.setVisibility(View.VISIBLE)
            Toast.makeText(context, "Uploading your product. Stay in this Window until it is done or it" +
                    " may return an error", Toast.LENGTH_SHORT).show()
            post_item.setEnabled(false)
            MultipartUploadRequest(context, getString(R.string.upload_url))
                    .setMethod("POST")
                    .addParameter("itemparameters", jsonObject.toString())
                    .also {
                        // Each image becomes its own file part named by its position. indexOf
                        // returns the first equal entry, so the names are distinct only while the
                        // entries are.
                        for (image in ImageData) {
                            it.addFileToUpload(image.url.toString(), "image" + ImageData.indexOf(image).toString())
                        }
                    }
                    .subscribe(context, lifecycleOwner, object:RequestObserverDelegate {
                        override fun onProgress(context: Context, uploadInfo: UploadInfo) {

                        }

                        // Clears the images and text but leaves the spinners as they were. This
                        // and every error branch re-enable the button and hide the progress bar
                        // set before the request.
                        override fun onSuccess(context: Context, uploadInfo: UploadInfo, serverResponse: ServerResponse) {
                            Toast.makeText(context, "Upload Success", Toast.LENGTH_SHORT).show()
                            ImageData.clear()
                            adapter.notifyDataSetChanged()
                            item.setText("")
                            price.setText("")
                            description.setText("")
                            post_item.setEnabled(true)
                            loading.setVisibility(View.GONE)
                        }

                        override fun onError(context: Context, uploadInfo: UploadInfo, exception: Throwable) {
                            // A cancelled upload only restores the form state; the images and text
                            // stay, so the user can post again.
                            if (exception is UserCancelledUploadException) {
                                Log.e("RECEIVER", "Error, user cancelled upload: $uploadInfo")
                                post_item.setEnabled(true)
                                Toast.makeText(context, "Upload Cancelled", Toast.LENGTH_SHORT).show()
                                loading.setVisibility(View.GONE)
                            } else if (exception is UploadError) {
                                Log.e("RECEIVER", "Error, upload error: " + exception.serverResponse)
                                Toast.makeText(context, exception.serverResponse.toString(), Toast.LENGTH_SHORT).show()
                                loading.setVisibility(View.GONE)
                                post_item.setEnabled(true)
                            } else {
                                Log.e("RECEIVER", "Error: $uploadInfo", exception)
                                post_item.setEnabled(true)
                                Toast.makeText(context, "Upload Error. Contact system admin on helpdesk@shop.example", Toast.LENGTH_SHORT).show()
                                loading.setVisibility(View.GONE)
                            }
                        }

                        override fun onCompleted(context: Context, uploadInfo: UploadInfo) {

                        }

                        override fun onCompletedWhileNotObserving() {
                        }
                    })
        }
        // When the fragment is detached, context is null and nothing is sent. The fragment is
        // passed as lifecycle owner, so the callbacks above are tied to its lifecycle.
        context?.let { startUpload(it, this) }
    }

}
