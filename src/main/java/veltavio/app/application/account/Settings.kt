/*
 * Drives the account settings screen: it hides the password-change row for Google sign-ins, lets
 * the user pick images and upload them as a profile picture, and deletes the account. A photo tap
 * goes through a storage permission check on Android M and later, then to the system image picker.
 * Each returned image is appended to ImageData and uploaded at once by upload_product. Deletion
 * goes from a confirmation dialog to a DeleteAccountRequest queued on VolleyController. On success
 * the preferences are wiped and the login screen replaces the whole task.
 */
package veltavio.app.application.account

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues.TAG
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.android.volley.AuthFailureError
import com.android.volley.NoConnectionError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.google.android.material.snackbar.Snackbar
import veltavio.app.application.LoginActivity
import veltavio.app.application.R
import veltavio.app.application.adapters.ImageUploadAdapter
import veltavio.app.application.datamodels.ImageDataModel
import veltavio.app.application.network.VolleyController
import veltavio.app.application.password.PasswordReset
import veltavio.app.application.providers.SharedPreferenceHelper
import net.gotev.uploadservice.protocols.multipart.MultipartUploadRequest
import org.json.JSONObject
import java.io.IOException

class Settings : AppCompatActivity() {

    /**
     * This code is matched in onRequestPermissionsResult, so the picker opens once the storage
     * prompt comes back granted.
     */
    private val REQUEST_CODE_PERMISSIONS = 3
    /**
     * This code is matched in onActivityResult, so only results from showChooser are turned into
     * images.
     */
    private val REQUEST_CODE_READ_STORAGE = 4
    private lateinit var adapter: ImageUploadAdapter
    private lateinit var upload_btn : LinearLayout
    /**
     * Selected images are kept in pick order. upload_product reads only the last entry, so an
     * image must be appended here before it is uploaded.
     */
    private val ImageData = mutableListOf<ImageDataModel>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        val toolbar = findViewById<androidx.appcompat.widget.Toolbar>(R.id.my_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        upload_btn = findViewById(R.id.upload_photo)

        var change_password = findViewById<LinearLayout>(R.id.password_change)
        var google_log_in = SharedPreferenceHelper.getInstance(this).getBoolean("google_sign_in")
        if (google_log_in){
            change_password.visibility = View.GONE
        } else{
            change_password.visibility = View.VISIBLE
        }

        upload_btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Runtime permission prompts exist only from Android M on. Older versions grant
                // storage at install time, so they go straight to the picker.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    askForPermission()
                } else {
                    showChooser()

                }
            }
        })
        // The adapter is created after the click listener is set, but no click or picker result
        // can arrive before onCreate returns, so it is ready when onActivityResult uses it.
        adapter = ImageUploadAdapter(this, ImageData)
    }

    /**
     * The toolbar's up arrow behaves exactly like the back button and always reports the
     * navigation as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * It takes the clicked View, the signature a layout click handler needs, and opens
     * PasswordReset without checking anything first.
     */
    fun password(view: View) {
        startActivity(Intent(this, PasswordReset::class.java))
    }

    private fun askForPermission() {
        val read_permission = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        val write_permission = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum equals granted only when
        // both are granted. For example, read granted and write denied gives 0 + -1 = -1, which
        // leads to a request.
        if (read_permission + write_permission != PackageManager.PERMISSION_GRANTED) {

            // It asks directly when neither permission needs a rationale, as on a first request or
            // after the user chose not to be asked again. Otherwise an indefinite Snackbar
            // explains the need, and its ENABLE action repeats the same request.
            if (
                !ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) &&
                !ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ),
                    REQUEST_CODE_PERMISSIONS
                )
            } else {
                Snackbar.make(
                    findViewById(android.R.id.content),
                    "Please grant permissions to write data in sdcard", Snackbar.LENGTH_INDEFINITE
                ).setAction(
                    "ENABLE",
                    object : View.OnClickListener {
                        override fun onClick(p0: View?) {
                            ActivityCompat.requestPermissions(
                                this@Settings,
                                arrayOf(
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                ),
                                REQUEST_CODE_PERMISSIONS
                            )
                        }
                    }
                ).show()
            }

        } else {
            showChooser()
        }
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            // Only the first grant result decides whether the picker opens; that is the read
            // permission, as listed first in the request array. An empty result array, as from a
            // cancelled prompt, counts as denial.
            REQUEST_CODE_PERMISSIONS -> if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                //granted;
                showChooser()

            } else {

                Toast.makeText(this, "Permission Denied!", Toast.LENGTH_SHORT).show();
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }


    private fun showMessageOKCancel(okListener: DialogInterface.OnClickListener) {
        val dialog = AlertDialog.Builder(this)
            .setMessage("You need to grant access to Read External Storage")
            .setPositiveButton("OK", okListener)
            .setNegativeButton("Cancel", null)
            .create()
        dialog?.setOnShowListener(object : DialogInterface.OnShowListener {
            override fun onShow(dialogInterface: DialogInterface?) {
                val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                positiveButton.setTextColor(
                    ContextCompat.getColor(
                        this@Settings,
                        android.R.color.holo_blue_light
                    )
                )

                val negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                negativeButton.setTextColor(
                    ContextCompat.getColor(
                        this@Settings,
                        android.R.color.holo_red_light
                    )
                )
            }
        })
        dialog?.show()
    }


    /**
     * Opens the system picker for one or more images.
     */
    private fun showChooser() {
        // GET_CONTENT with CATEGORY_OPENABLE limits results to content that can be opened as a
        // stream. EXTRA_ALLOW_MULTIPLE lets the picker return several images through clipData.
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        intent.addCategory(Intent.CATEGORY_OPENABLE)

        startActivityForResult(intent, REQUEST_CODE_READ_STORAGE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        super.onActivityResult(requestCode, resultCode, resultData)
        // A cancelled picker fails this check, so nothing is added and no upload starts.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_READ_STORAGE && resultData != null) {
                var singleUri: Uri
                val clipData = resultData.clipData //will return null if no multiple files are selected
                // Multi-select results arrive in clipData and take precedence. A lone pick may set
                // only data, which the else branch handles.
                if (clipData != null) {
                    //Multiple files are selected
                    for (i in 0 until clipData.itemCount) {
                        // Each picked item is added and uploaded before the next one, so
                        // upload_product's last() is always the item just added. Three selected
                        // images start three separate uploads.
                        val item = clipData.getItemAt(i)
                        singleUri = item.uri
                        Log.d("Uri Selected", singleUri.toString())

                        try {
                            var image_object = ImageDataModel()
                            image_object.url = singleUri.toString()
                            ImageData.add(image_object)
                            adapter.notifyDataSetChanged()
                            upload_product()

                        } catch (e: Exception) {
                            // A failure on one item is logged and the loop goes on with the
                            // remaining items. An entry already added stays in ImageData.
                            Log.e(TAG, "File select error", e)
                        }
                    }
                }
                else if (resultData.data != null) {
                    //Single file is selected
                    singleUri = resultData.data!!
                    Log.i(TAG, "Uri = " + singleUri)
                    try {
                        var image_object = ImageDataModel()
                        image_object.url = singleUri.toString()
                        // This follows the same add-then-upload order as the multi-select loop, so
                        // last() is this single image.
                        ImageData.add(image_object)
                        adapter.notifyDataSetChanged()
                        upload_product()

                    } catch (e: Exception) {
                        Log.e(TAG, "File select error", e)
                    }
                }
            }
        }



    }

    @Throws(IOException::class, ClassNotFoundException::class)
    fun upload_product(){
        val params = HashMap<String, String>()
        // The token travels inside the JSON string sent as the itemparameters form field, not as a
        // header as in DeleteAccountRequest.
        params["token"] = SharedPreferenceHelper.getInstance(this).getString("token")

        val parameters = JSONObject(params)
        // The upload runs in the upload library's service and this method does not wait for it.
        // That is why the dialog below points to the notification bar for progress.
        MultipartUploadRequest(this, resources.getString(R.string.uploadimageurl))
            .setMethod("POST")
            .addParameter("itemparameters", parameters.toString())
            .addFileToUpload(ImageData.last().url.toString(), "profile_picture")
            .startUpload()

        // The saved picture address is imageurl followed by a random whole number from 0 to 10000
        // inclusive, for example imageurl + 4821. It is stored right away, before the upload has
        // finished.
        var picture_id = (0..10000).random()
        SharedPreferenceHelper.getInstance(applicationContext).put("profile_picture", getString(R.string.imageurl) + picture_id)

        val builder: androidx.appcompat.app.AlertDialog.Builder  = androidx.appcompat.app.AlertDialog.Builder(this)
        builder.setTitle("Uploading your picture ...")
        builder.setMessage("Check your phone notification bar for progress")

        // The OK button only shows a toast; closing the dialog leaves the upload that was already
        // started running.
        builder.setPositiveButton(android.R.string.yes) { dialog, which ->
            Toast.makeText(this,
                android.R.string.yes, Toast.LENGTH_SHORT).show()
        }


        builder.show()
    }

    /**
     * It takes the clicked View as a layout click handler does. Nothing is sent until the user
     * confirms with the positive button.
     */
    fun delete_account(view: View) {
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("Delete Account?")
            .setMessage("Action can not be undone")

            .setPositiveButton(android.R.string.yes, DialogInterface.OnClickListener { dialog, which ->
                // Continue with delete operation
                delete_account_process()
            })

            // A null listener allows the button to dismiss the dialog and take no further action.
            .setNegativeButton(android.R.string.no, null)
            .setIcon(R.drawable.ic_warning_red_24dp)
            .show()
    }

    private fun delete_account_process() {
        //delete account url
        var delete_account_url = getString(R.string.delete_account_url)
        // The request is sent as GET with an empty JSON object as its body. The Authorization
        // header is added by DeleteAccountRequest.getHeaders from the still-stored token.
        val jsonObjectRequest = DeleteAccountRequest(
            this,
            delete_account_url,
            Request.Method.GET,
            delete_account_url,

            JSONObject(),
            Response.Listener { response ->
                SharedPreferenceHelper.getInstance(applicationContext).clear()


                // Preferences are cleared before this, so the token and flags are gone when login
                // starts. NEW_TASK with CLEAR_TASK drops this screen and the rest of the back
                // stack, so back cannot return to the deleted account.
                var intent = Intent(this, LoginActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)

            },
            Response.ErrorListener { error ->
                when (error) {
                    is TimeoutError , is NoConnectionError -> {
                        // Timeouts and lost connections share one message. Auth and server
                        // failures show the error's own text, and every other failure shows a
                        // generic message.
                        Toast.makeText(
                            this, "Check your internet connection",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    is AuthFailureError -> {
                        Toast.makeText(this, error.toString(), Toast.LENGTH_SHORT)
                            .show()
                    }
                    is ServerError -> {
                        Toast.makeText(
                            this, error.toString(),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    is NoConnectionError -> {
                        Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT)
                            .show()
                    }
                    else -> {
                        Toast.makeText(
                            this, "Something went wrong",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            })


        // Nothing is sent until the request is queued here. Volley then delivers the listeners
        // above on the main thread, where showing toasts and starting activities is allowed.
        VolleyController.getInstance(this).addToRequestQueue(jsonObjectRequest)
    }

    fun change_phone(view: View) {
        // It opens the Phone screen without passing any extras and takes the clicked View as a
        // layout click handler does.
        var intent = Intent(this, Phone::class.java)
        startActivity(intent)
    }
}
