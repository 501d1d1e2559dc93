package veltavio.app.application

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import veltavio.app.application.TestSupport.launch
import veltavio.app.application.TestSupport.newUser
import veltavio.app.application.TestSupport.nextStarted
import veltavio.app.application.TestSupport.png
import veltavio.app.application.TestSupport.request
import veltavio.app.application.TestSupport.signIn
import veltavio.app.application.TestSupport.texts
import veltavio.app.application.TestSupport.unique
import veltavio.app.application.TestSupport.waitFor
import veltavio.app.application.account.Phone
import veltavio.app.application.account.Settings
import veltavio.app.application.password.PasswordReset
import veltavio.app.application.password.PasswordResetForm
import veltavio.app.application.providers.SharedPreferenceHelper
import veltavio.app.application.ui.signup.SignupActivity

/** Account jobs 1-9 of shared/SCOPE.md, run through the app's own screens against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = SharedPreferenceHelper.getInstance(app)
    private val toast: String? get() = ShadowToast.getTextOfLatestToast()?.toString()
    private val topics get() = FirebaseMessaging.getInstance().subscribedTopics

    @Before
    fun startBackend() = TestSupport.startBackend()

    private fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)
    private fun error(activity: Activity, id: Int) = activity.findViewById<EditText>(id).error?.toString()
    private fun press(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    /** Clicks the view labelled label that has a click handler (android:onClick rows and buttons). */
    private fun click(activity: Activity, label: String) {
        fun find(v: View): View? = when {
            v is TextView && v.text.toString() == label && v.hasOnClickListeners() -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        assertTrue("nothing labelled '$label' to click", find(activity.window.decorView)?.performClick() == true)
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as? AlertDialog
    private fun waitForDialog(text: String) = waitFor("a dialog showing '$text'") {
        dialog()?.takeIf { it.isShowing }?.let { texts(it.window!!.decorView).contains(text) } == true
    }
    private fun confirm() = dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    /** Waits until the app starts an activity of the given class, and returns its intent. */
    private fun opened(type: Class<*>): Intent {
        var found: Intent? = null
        waitFor("${type.simpleName} to open") {
            found = generateSequence { nextStarted() }.firstOrNull { it.component?.className == type.name }
            found != null
        }
        return found!!
    }

    private fun key(path: String, body: JSONObject) = JSONObject(request("POST", path, body.toString(), null).second).getString("key")
    private fun logIn(username: String, password: String) =
        request("POST", "rest-auth/login/", JSONObject().put("username", username).put("password", password).toString(), null).first

    private fun accountTab(main: MainActivity) {
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_account
        waitFor("the account tab") { main.findViewById<View>(R.id.profile_image) != null }
    }

    // Job 1
    @Test
    fun launchOpensLoginAndLoginOpensMainWhenSignedIn() {
        val splash = launch(SplashScreenActivity::class.java).get()
        assertEquals(LoginActivity::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(splash.isFinishing)
        prefs.put("is_logged_in", true)
        val login = launch(LoginActivity::class.java).get()
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(login.isFinishing)
    }

    // Job 2
    @Test
    fun loginStoresTokenAndOpensSetup() {
        val user = newUser()
        val login = launch(LoginActivity::class.java).get()
        type(login, R.id.username, user.username)
        type(login, R.id.password, user.password)
        press(login, R.id.login)
        opened(SetupScreen::class.java)
        assertEquals(user.token, prefs.getString("token"))
    }

    @Test
    fun loginRejectsEmptyFieldsAndWrongPassword() {
        val user = newUser()
        val login = launch(LoginActivity::class.java).get()
        type(login, R.id.password, user.password)
        press(login, R.id.login)
        assertEquals("Please enter your username", error(login, R.id.username))
        type(login, R.id.username, user.username)
        type(login, R.id.password, "  ")
        press(login, R.id.login)
        assertEquals("Please enter your password", error(login, R.id.password))
        assertEquals(View.GONE, login.findViewById<View>(R.id.loading).visibility)
        assertNull(ShadowDialog.getLatestDialog())

        type(login, R.id.password, "Wrong999!")
        press(login, R.id.login)
        waitForDialog("Wrong Credentials")
        assertEquals(0, login.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        assertEquals("", prefs.getString("token"))
        assertNull(nextStarted())
    }

    // Job 3
    @Test
    fun googleSignInStoresTokenAndOpensSetup() {
        val login = launch(LoginActivity::class.java).get()
        press(login, R.id.google_sign_In)
        val signIn = shadowOf(login).nextStartedActivityForResult.intent
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, signIn.action)
        assertEquals(login.getString(R.string.client_id), signIn.getStringExtra(GoogleSignInClient.EXTRA_SERVER_CLIENT_ID))
        val code = unique("code")
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, Intent().putExtra(GoogleSignIn.EXTRA_SERVER_AUTH_CODE, code))
        opened(SetupScreen::class.java)
        assertEquals(key("rest-auth/google/", JSONObject().put("code", code)), prefs.getString("token"))
        assertTrue(prefs.getBoolean("google_sign_in"))
    }

    // Job 4
    @Test
    fun facebookSignInStoresTokenAndOpensSetup() {
        val login = launch(LoginActivity::class.java).get()
        press(login, R.id.login_button)
        val signIn = shadowOf(login).nextStartedActivityForResult.intent
        assertEquals(LoginManager.ACTION_LOGIN, signIn.action)
        val token = unique("fbtoken")
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, token))
        opened(SetupScreen::class.java)
        assertEquals(key("rest-auth/facebook/", JSONObject().put("access_token", token)), prefs.getString("token"))
        assertTrue(prefs.getBoolean("facebook_sign_in"))
    }

    @Test
    fun failedSocialSignInsStayOnLogin() {
        val login = launch(LoginActivity::class.java).get()
        press(login, R.id.google_sign_In)
        val google = shadowOf(login).nextStartedActivityForResult.intent
        shadowOf(login).receiveResult(google, Activity.RESULT_CANCELED, null)
        assertEquals("12501", toast)
        // An account granted without a server code asks the backend nothing.
        shadowOf(login).receiveResult(google, Activity.RESULT_OK, Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, "ada@example.com"))
        assertEquals(View.GONE, login.findViewById<View>(R.id.loading).visibility)

        press(login, R.id.login_button)
        val facebook = shadowOf(login).nextStartedActivityForResult.intent
        shadowOf(login).receiveResult(facebook, Activity.RESULT_CANCELED, null)
        assertEquals("cancelled", toast)
        shadowOf(login).receiveResult(facebook, Activity.RESULT_OK, Intent().putExtra(LoginManager.EXTRA_ERROR, "login denied"))
        assertTrue(toast!!.contains("login denied"))
        assertEquals(View.GONE, login.findViewById<View>(R.id.loading).visibility)
        assertEquals("", prefs.getString("token"))
        assertNull(nextStarted())
    }

    private fun fillSignup(a: Activity, username: String, email: String = "$username@example.com", repeat: String = "Secret123!") {
        type(a, R.id.firstname, "Ada")
        type(a, R.id.lastname, "Banda")
        type(a, R.id.email, email)
        type(a, R.id.username, username)
        type(a, R.id.password, "Secret123!")
        type(a, R.id.repeat_password, repeat)
        type(a, R.id.phone_number, "0991234567")
    }

    // Job 5
    @Test
    fun signupStoresTokenAndOpensSetup() {
        click(launch(LoginActivity::class.java).get(), "No account? Sign up")
        val signup = launch(SignupActivity::class.java, opened(SignupActivity::class.java)).get()
        val name = unique("new")
        fillSignup(signup, name)
        click(signup, "Sign up")
        opened(SetupScreen::class.java)
        assertEquals(key("rest-auth/login/", JSONObject().put("username", name).put("password", "Secret123!")), prefs.getString("token"))
    }

    @Test
    fun signupChecksFieldsInOrderAndShowsServerErrors() {
        val taken = newUser()
        var signup = launch(SignupActivity::class.java).get()
        click(signup, "Sign up")
        assertEquals("Please enter your first name", error(signup, R.id.firstname))
        assertNull(error(signup, R.id.email))

        signup = launch(SignupActivity::class.java).get()
        fillSignup(signup, unique("new"), email = "ada-at-example", repeat = "Other123!")
        click(signup, "Sign up")
        assertEquals("Enter a valid email", error(signup, R.id.email))
        assertNull(error(signup, R.id.password))
        type(signup, R.id.email, "ada@example.com")
        click(signup, "Sign up")
        assertEquals("Please enter matching passwords", error(signup, R.id.password))
        assertNull(ShadowDialog.getLatestDialog())

        type(signup, R.id.repeat_password, "Secret123!")
        type(signup, R.id.username, taken.username)
        click(signup, "Sign up")
        waitForDialog("A user with that username already exists.")
        assertEquals("", prefs.getString("token"))
        assertNull(nextStarted())
    }

    // Job 6
    @Test
    fun forgotPasswordSendsEmailAndReturnsToLogin() {
        click(launch(LoginActivity::class.java).get(), "Forgot password?")
        val form = launch(PasswordResetForm::class.java, opened(PasswordResetForm::class.java)).get()
        type(form, R.id.email_address, "ada@example.com")
        click(form, "Send reset email")
        waitForDialog("Email sent")
        confirm()
        val login = opened(LoginActivity::class.java)
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun forgotPasswordRejectsBlankAndInvalidEmail() {
        val form = launch(PasswordResetForm::class.java).get()
        type(form, R.id.email_address, "   ")
        click(form, "Send reset email")
        assertEquals("Please enter your email address", error(form, R.id.email_address))
        assertNull(ShadowDialog.getLatestDialog())
        type(form, R.id.email_address, "not-an-email")
        click(form, "Send reset email")
        waitForDialog("Wrong Credentials")
        assertNull(nextStarted())
    }

    // Job 7
    @Test
    fun setupStoresProfileSubscribesAndOpensMain() {
        val user = newUser()
        prefs.put("token", user.token)
        launch(SetupScreen::class.java)
        opened(MainActivity::class.java)
        assertEquals(user.pk, prefs.getString("id"))
        assertEquals(user.username, prefs.getString("user_name"))
        assertEquals("Ada Banda", prefs.getString("name"))
        assertTrue(prefs.getBoolean("is_logged_in"))
        assertTrue(prefs.getString("profile_picture").startsWith(app.getString(R.string.imageurl)))
        assertTrue(user.username in topics)
    }

    @Test
    fun setupStopsOnBadTokenButNotOnFailedSubscription() {
        prefs.put("token", "no-such-token")
        launch(SetupScreen::class.java)
        waitFor("the error toast") { toast?.contains("AuthFailureError") == true }
        assertFalse(prefs.getBoolean("is_logged_in"))
        assertNull(nextStarted())

        // A username that is no valid topic name: the subscription fails, a toast says so, setup goes on.
        val name = "Ada Banda " + unique("")
        val body = JSONObject().put("username", name).put("password1", "Secret123!").put("password2", "Secret123!")
            .put("email", "ada@example.com").put("first_name", "Ada").put("last_name", "Banda").put("phone_number", "0991234567")
        prefs.put("token", key("rest-auth/registration/", body))
        launch(SetupScreen::class.java)
        opened(MainActivity::class.java)
        assertEquals("Check your internet connection", toast)
        assertEquals(name, prefs.getString("user_name"))
        assertFalse(name in topics)
    }

    // Job 8
    @Test
    fun settingsUploadsProfilePictureThatAccountTabShows() {
        val user = newUser()
        signIn(user)
        prefs.put("google_sign_in", true)
        assertEquals(View.GONE, launch(Settings::class.java).get().findViewById<View>(R.id.password_change).visibility)
        prefs.put("google_sign_in", false)
        val main = launch(MainActivity::class.java).get()
        accountTab(main)
        click(main, "Settings")
        val settings = launch(Settings::class.java, opened(Settings::class.java)).get()
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.password_change).visibility)

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        press(settings, R.id.upload_photo)
        val picker = shadowOf(settings).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        val picture = File.createTempFile("profile", ".png").apply { writeBytes(png()); deleteOnExit() }
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        waitForDialog("Uploading your picture")
        waitFor("the picture to reach the backend") { request("GET", "api/profile_picture/0", null, user.token).first == 200 }

        val after = launch(MainActivity::class.java).get()
        accountTab(after)
        assertTrue(texts(after).contains("@${user.username}"))
        waitFor("the profile picture shown") { after.findViewById<ImageView>(R.id.profile_image).drawable is BitmapDrawable }
    }

    @Test
    fun passwordResetChangesPassword() {
        val user = newUser()
        signIn(user)
        press(launch(Settings::class.java).get(), R.id.password_change)
        val screen = launch(PasswordReset::class.java, opened(PasswordReset::class.java)).get()
        type(screen, R.id.old_password, user.password)
        type(screen, R.id.new_password1, "Newer456!")
        type(screen, R.id.new_password2, "Newer456!")
        press(screen, R.id.change_password)
        waitFor("the confirmation") { toast == "Password changed successfully" }
        assertEquals("", screen.findViewById<EditText>(R.id.old_password).text.toString())
        assertEquals(400, logIn(user.username, user.password))
        assertEquals(200, logIn(user.username, "Newer456!"))
    }

    @Test
    fun settingsErrorPathsChangeNothing() {
        val user = newUser()
        signIn(user)
        val screen = launch(PasswordReset::class.java).get()
        type(screen, R.id.old_password, "Wrong000!")
        type(screen, R.id.new_password1, "Newer456!")
        type(screen, R.id.new_password2, "Newer456!")
        press(screen, R.id.change_password)
        waitForDialog("old_password")
        type(screen, R.id.old_password, user.password)
        type(screen, R.id.new_password2, "Other456!")
        press(screen, R.id.change_password)
        assertEquals("your new passwords do not match, please type carefully", error(screen, R.id.new_password2))
        assertEquals(200, logIn(user.username, user.password))

        val phone = launch(Phone::class.java).get()
        waitFor("the number to load") { phone.findViewById<EditText>(R.id.phone_number).isEnabled }
        type(phone, R.id.phone_number, "   ")
        press(phone, R.id.save_phone)
        assertEquals("Please enter your phone number", error(phone, R.id.phone_number))

        val settings = launch(Settings::class.java).get()
        press(settings, R.id.upload_photo)
        val asked = shadowOf(settings).lastRequestedPermission
        settings.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertEquals("Permission Denied!", toast)
        assertNull(shadowOf(settings).nextStartedActivityForResult)
    }

    @Test
    fun phoneShowsSavedNumberAndSavesNewOne() {
        signIn(newUser())
        click(launch(Settings::class.java).get(), "Phone number")
        var phone = launch(Phone::class.java, opened(Phone::class.java)).get()
        waitFor("the number to load") { phone.findViewById<EditText>(R.id.phone_number).isEnabled }
        assertEquals("0991234567", phone.findViewById<EditText>(R.id.phone_number).text.toString())
        type(phone, R.id.phone_number, "0888123456")
        press(phone, R.id.save_phone)
        waitFor("the confirmation") { toast == "Your phone has been saved" }
        phone = launch(Phone::class.java).get()
        waitFor("the number to load again") { phone.findViewById<EditText>(R.id.phone_number).isEnabled }
        assertEquals("0888123456", phone.findViewById<EditText>(R.id.phone_number).text.toString())
    }

    @Test
    fun deleteAccountClearsPrefsAndOpensLogin() {
        val user = newUser()
        signIn(user)
        click(launch(Settings::class.java).get(), "Delete account")
        waitForDialog("Delete Account?")
        confirm()
        opened(LoginActivity::class.java)
        assertEquals("", prefs.getString("token"))
        assertFalse(prefs.getBoolean("is_logged_in"))
        assertEquals(400, logIn(user.username, user.password))
    }

    // Job 9
    @Test
    fun logoutClearsPrefsUnsubscribesAndOpensLogin() {
        for (flag in listOf(null, "google_sign_in", "facebook_sign_in")) {
            val user = newUser()
            signIn(user)
            flag?.let { prefs.put(it, true) }
            FirebaseMessaging.getInstance().subscribeToTopic(user.username)
            val main = launch(MainActivity::class.java).get()
            accountTab(main)
            click(main, "Log out")
            waitForDialog("Are you sure you want to logout?")
            confirm()
            opened(LoginActivity::class.java)
            assertEquals("$flag", "", prefs.getString("token"))
            assertFalse("$flag", prefs.getBoolean("is_logged_in") || prefs.getBoolean(flag ?: "is_logged_in"))
            assertFalse("$flag", user.username in topics)
        }
    }
}
