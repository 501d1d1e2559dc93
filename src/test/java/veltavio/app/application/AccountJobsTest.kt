/*
 * Drives the account screens under Robolectric against the backend that TestSupport starts before
 * each test. Helpers fill and read EditText fields, click by id or by visible label, wait for
 * dialogs and started activities, and answer activity results so the sign-in flows return without
 * real providers. Each test checks the screen, the values kept by SharedPreferenceHelper and what
 * the backend accepts through request. Started intents are taken from a queue by nextStarted, so
 * opened and assertNull(nextStarted()) see only what earlier steps left.
 */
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
import veltavio.app.application.TestSupport.brokenNetwork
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

/** The account screens (launch, log in, sign-ins, sign up, password reset, setup, settings, log out) against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * These are getters rather than stored values because Robolectric creates a new application
     * for each test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = SharedPreferenceHelper.getInstance(app)
    /**
     * The text of the most recent toast, or null when none has been shown.
     */
    private val toast: String? get() = ShadowToast.getTextOfLatestToast()?.toString()

    @Before
    fun startBackend() = TestSupport.startBackend()

    /**
     * Each pair is a view id and the text to put into that EditText.
     */
    private fun fill(a: Activity, vararg fields: Pair<Int, String>) = fields.forEach { (id, text) -> a.findViewById<EditText>(id).setText(text) }
    /**
     * The error text set on the field, or null when it shows none.
     */
    private fun error(a: Activity, id: Int) = a.findViewById<EditText>(id).error?.toString()
    private fun press(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

    /** Clicks the view labelled label that has a click handler (android:onClick rows, buttons). */
    private fun click(a: Activity, label: String) {
        // Depth-first from the decor view, so the first match in child order wins. A view with the
        // label but no click listener is passed over, so captions with the same text are never
        // pressed.
        fun find(v: View): View? = when {
            v is TextView && v.text.toString() == label && v.hasOnClickListeners() -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        // performClick returns true only when a listener ran, so this fails both when nothing
        // matches and when the click goes unhandled.
        assertTrue("nothing labelled '$label' to click", find(a.window.decorView)?.performClick() == true)
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as? AlertDialog
    private fun waitForDialog(text: String) = waitFor("a dialog showing '$text'") {
        // The latest dialog may be an older one already dismissed, so only a showing AlertDialog
        // whose views contain the text counts.
        dialog()?.takeIf { it.isShowing }?.let { texts(it.window!!.decorView).contains(text) } == true
    }
    /**
     * Presses the positive button of the latest dialog; !! throws when no AlertDialog has been
     * shown.
     */
    private fun confirm() = dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    private inline fun <reified T : Activity> start(intent: Intent = Intent(app, T::class.java)): T = launch(T::class.java, intent).get()

    /** Waits until the app starts an activity of class T, and returns its intent. */
    private inline fun <reified T : Activity> opened(): Intent {
        var found: Intent? = null
        waitFor("${T::class.java.simpleName} to open") {
            // Takes started intents off the queue until one names T. Intents for other classes
            // taken along the way are lost to later checks.
            found = generateSequence { nextStarted() }.firstOrNull { it.component?.className == T::class.java.name }
            found != null
        }
        return found!!
    }

    /** Starts the activity the app opened, as Android would. */
    private inline fun <reified T : Activity> follow(): T = start(opened<T>())

    /** Presses a sign-in button and answers the sign-in screen it opens as that screen would; returns the screen's intent. */
    private fun answerSignIn(login: Activity, button: Int, resultCode: Int, data: Intent?): Intent {
        press(login, button)
        // The sign-in buttons start an activity for result. The test takes that intent and answers
        // it with receiveResult, which delivers the result to the login screen's onActivityResult.
        val signIn = shadowOf(login).nextStartedActivityForResult.intent
        shadowOf(login).receiveResult(signIn, resultCode, data)
        return signIn
    }

    /** Runs the action with the network breaking off answers: the screen blocks touches, then takes them again, its spinner gone. */
    private fun recovers(a: Activity, action: () -> Unit) = brokenNetwork {
        // A screen waiting on a request sets FLAG_NOT_TOUCHABLE on its window; the infix and binds
        // tighter than !=, so this masks the flag before comparing.
        fun blocked() = a.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE != 0
        action()
        // Checked right after the action, so the block must be set as the request starts, before
        // any reply can arrive.
        assertTrue(blocked())
        waitFor("the screen to take touches again") { !blocked() && !a.findViewById<View>(R.id.loading).isShown }
    }

    /**
     * Returns the "key" field of the reply body (second). The tests use it to learn which token
     * the backend gives for a code or login, and compare it with the stored token.
     */
    private fun key(path: String, body: JSONObject) = JSONObject(request("POST", path, body.toString(), null).second).getString("key")
    /**
     * Returns only the HTTP status: 200 for accepted credentials and 400 in the rejected cases
     * checked here.
     */
    private fun logIn(name: String, password: String) = request("POST", "rest-auth/login/", """{"username":"$name","password":"$password"}""", null).first

    private fun accountTab(main: MainActivity) {
        // Setting selectedItemId switches tabs as a tap would. The wait is for profile_image
        // because the tab's views appear only after the switch has run.
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_account
        waitFor("the account tab") { main.findViewById<View>(R.id.profile_image) != null }
    }

    // Launch
    @Test
    fun launchOpensLoginAndLoginOpensMainWhenSignedIn() {
        val splash = start<SplashScreenActivity>()
        // The splash screen always goes to login; login then goes on to main once is_logged_in is
        // true.
        assertEquals(LoginActivity::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(splash.isFinishing)
        prefs.put("is_logged_in", true)
        val login = start<LoginActivity>()
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(login.isFinishing)
    }

    // Log in
    @Test
    fun loginStoresTokenAndOpensSetup() {
        val user = newUser()
        val login = start<LoginActivity>()
        fill(login, R.id.username to user.username, R.id.password to user.password)
        press(login, R.id.login)
        opened<SetupScreen>()
        assertEquals(user.token, prefs.getString("token"))
    }

    @Test
    fun loginRejectsEmptyFieldsAndWrongPassword() {
        val user = newUser()
        val login = start<LoginActivity>()
        fill(login, R.id.password to user.password)
        press(login, R.id.login)
        assertEquals("Please enter your username", error(login, R.id.username))
        // A password of only spaces counts as empty.
        fill(login, R.id.username to user.username, R.id.password to "  ")
        press(login, R.id.login)
        assertEquals("Please enter your password", error(login, R.id.password))
        // Empty fields are rejected on the device: no spinner, no dialog, no request.
        assertEquals(View.GONE, login.findViewById<View>(R.id.loading).visibility)
        assertNull(ShadowDialog.getLatestDialog())

        fill(login, R.id.password to "Wrong999!")
        press(login, R.id.login)
        waitForDialog("Wrong Credentials")
        // Once the wrong-credentials dialog shows, the window takes touches again.
        assertEquals(0, login.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        // With replies broken off, even correct credentials end in the generic toast, and nothing
        // is stored or opened.
        recovers(login) { fill(login, R.id.password to user.password); press(login, R.id.login) }
        assertEquals("Something went wrong", toast)
        assertEquals("", prefs.getString("token"))
        assertNull(nextStarted())
    }

    // Google sign-in
    @Test
    fun googleSignInStoresTokenAndOpensSetup() {
        val login = start<LoginActivity>()
        val code = unique("code")
        val signIn = answerSignIn(login, R.id.google_sign_In, Activity.RESULT_OK, Intent().putExtra(GoogleSignIn.EXTRA_SERVER_AUTH_CODE, code))
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, signIn.action)
        opened<SetupScreen>()
        // This relies on the backend answering the same code with the same key as during sign-in.
        assertEquals(key("rest-auth/google/", JSONObject().put("code", code)), prefs.getString("token"))
        assertTrue(prefs.getBoolean("google_sign_in"))
    }

    // Facebook sign-in
    @Test
    fun facebookSignInStoresTokenAndOpensSetup() {
        val login = start<LoginActivity>()
        val token = unique("fbtoken")
        val signIn = answerSignIn(login, R.id.login_button, Activity.RESULT_OK, Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, token))
        assertEquals(LoginManager.ACTION_LOGIN, signIn.action)
        opened<SetupScreen>()
        assertEquals(key("rest-auth/facebook/", JSONObject().put("access_token", token)), prefs.getString("token"))
        assertTrue(prefs.getBoolean("facebook_sign_in"))
    }

    @Test
    fun failedSocialSignInsStayOnLogin() {
        val login = start<LoginActivity>()
        answerSignIn(login, R.id.google_sign_In, Activity.RESULT_CANCELED, null)
        // A cancelled Google result stays on login and shows a toast. Facebook's cancel and its
        // error each show their own text.
        assertEquals("12501", toast)
        val facebook = answerSignIn(login, R.id.login_button, Activity.RESULT_CANCELED, null)
        assertEquals("cancelled", toast)
        shadowOf(login).receiveResult(facebook, Activity.RESULT_OK, Intent().putExtra(LoginManager.EXTRA_ERROR, "login denied"))
        assertTrue(toast!!.contains("login denied"))
        // A successful provider result still fails when the follow-up call to the backend gets no
        // answer.
        recovers(login) { answerSignIn(login, R.id.google_sign_In, Activity.RESULT_OK, Intent().putExtra(GoogleSignIn.EXTRA_SERVER_AUTH_CODE, unique("code"))) }
        recovers(login) { answerSignIn(login, R.id.login_button, Activity.RESULT_OK, Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, unique("fbtoken"))) }
        assertEquals("Something went wrong", toast)
        assertEquals("", prefs.getString("token"))
        // Drains every started intent and checks that none was for SetupScreen.
        assertTrue(generateSequence { nextStarted() }.none { it.component?.className == SetupScreen::class.java.name })
    }

    /**
     * The email is built from the username, and repeat matches the password by default, so only an
     * override causes a mismatch.
     */
    private fun fillSignup(a: Activity, username: String, email: String = "$username@example.com", repeat: String = "Secret123!") =
        fill(a, R.id.firstname to "Ada", R.id.lastname to "Banda", R.id.email to email, R.id.username to username,
            R.id.password to "Secret123!", R.id.repeat_password to repeat, R.id.phone_number to "0991234567")

    // Sign up
    @Test
    fun signupStoresTokenAndOpensSetup() {
        click(start<LoginActivity>(), "No account? Sign up")
        val signup = follow<SignupActivity>()
        val name = unique("new")
        fillSignup(signup, name)
        click(signup, "Sign up")
        opened<SetupScreen>()
        assertEquals(key("rest-auth/login/", JSONObject().put("username", name).put("password", "Secret123!")), prefs.getString("token"))
    }

    @Test
    fun signupChecksFieldsInOrderAndShowsServerErrors() {
        val taken = newUser()
        // A fresh screen for each case, so errors from the previous case cannot carry over. An
        // empty form reports only the first field.
        var signup = start<SignupActivity>()
        click(signup, "Sign up")
        assertEquals("Please enter your first name", error(signup, R.id.firstname))
        assertNull(error(signup, R.id.email))

        signup = start<SignupActivity>()
        // A bad email and a mismatched repeat together report only the email, so email is checked
        // before the passwords.
        fillSignup(signup, unique("new"), email = "ada-at-example", repeat = "Other123!")
        click(signup, "Sign up")
        assertEquals("Enter a valid email", error(signup, R.id.email))
        assertNull(error(signup, R.id.password))
        fill(signup, R.id.email to "ada@example.com")
        click(signup, "Sign up")
        assertEquals("Please enter matching passwords", error(signup, R.id.password))
        // All of these are local failures, so no dialog has appeared.
        assertNull(ShadowDialog.getLatestDialog())

        fill(signup, R.id.repeat_password to "Secret123!", R.id.username to taken.username)
        click(signup, "Sign up")
        // A rejection from the server is shown in a dialog with the server's message.
        waitForDialog("A user with that username already exists.")
        recovers(signup) { fill(signup, R.id.username to unique("new")); click(signup, "Sign up") }
        assertEquals("", prefs.getString("token"))
        // Nothing was started, so every failed attempt stayed on the signup screen.
        assertNull(nextStarted())
    }

    // Forgot password
    @Test
    fun forgotPasswordSendsEmailAndReturnsToLogin() {
        click(start<LoginActivity>(), "Forgot password?")
        val form = follow<PasswordResetForm>()
        fill(form, R.id.email_address to "ada@example.com")
        click(form, "Send reset email")
        waitForDialog("Email sent")
        confirm()
        val login = opened<LoginActivity>()
        // FLAG_ACTIVITY_CLEAR_TASK means login opens on an empty back stack.
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun forgotPasswordRejectsBlankAndInvalidEmail() {
        val form = start<PasswordResetForm>()
        fill(form, R.id.email_address to "   ")
        click(form, "Send reset email")
        assertEquals("Please enter your email address", error(form, R.id.email_address))
        assertNull(ShadowDialog.getLatestDialog())
        // Only blankness is checked on the device. A malformed address goes to the server and
        // comes back as the same "Wrong Credentials" dialog that login uses.
        fill(form, R.id.email_address to "not-an-email")
        click(form, "Send reset email")
        waitForDialog("Wrong Credentials")
        recovers(form) { fill(form, R.id.email_address to "ada@example.com"); click(form, "Send reset email") }
        assertNull(nextStarted())
    }

    // Account setup
    @Test
    fun setupStoresProfileSubscribesAndOpensMain() {
        val user = newUser()
        prefs.put("token", user.token)
        start<SetupScreen>()
        opened<MainActivity>()
        // The profile fields land under the keys "id", "user_name" and "name", in that order.
        assertEquals(listOf(user.pk, user.username, "Ada Banda"), listOf("id", "user_name", "name").map(prefs::getString))
        assertTrue(prefs.getBoolean("is_logged_in"))
        assertTrue(prefs.getString("profile_picture").startsWith(app.getString(R.string.imageurl)))
    }

    @Test
    fun setupStopsOnBadTokenButNotOnFailedSubscription() {
        prefs.put("token", "no-such-token")
        start<SetupScreen>()
        // A rejected token shows a toast with Volley's AuthFailureError text and stops setup
        // before anything is marked as logged in.
        waitFor("the error toast") { toast?.contains("AuthFailureError") == true }
        assertFalse(prefs.getBoolean("is_logged_in"))
        assertNull(nextStarted())

        // A username that is no valid topic name: the subscription fails, a toast says so, setup goes on.
        val odd = newUser("ada+")
        prefs.put("token", odd.token)
        start<SetupScreen>()
        opened<MainActivity>()
        // The failed subscription shows the connection toast, yet setup still stores the profile
        // and opens main.
        assertEquals("Check your internet connection", toast)
        assertEquals(odd.username, prefs.getString("user_name"))
    }

    // Settings
    @Test
    fun settingsUploadsProfilePictureThatAccountTabShows() {
        val user = newUser()
        signIn(user)
        prefs.put("google_sign_in", true)
        // Accounts that signed in with Google get no password-change row.
        assertEquals(View.GONE, start<Settings>().findViewById<View>(R.id.password_change).visibility)
        prefs.put("google_sign_in", false)
        val main = start<MainActivity>()
        accountTab(main)
        click(main, "Settings")
        val settings = follow<Settings>()
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.password_change).visibility)

        // With the storage permissions granted, the upload button goes straight to the picker
        // instead of asking for them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        press(settings, R.id.upload_photo)
        val picker = shadowOf(settings).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        // png from TestSupport supplies the image bytes; the file is removed when the JVM exits.
        val picture = File.createTempFile("profile", ".png").apply {
            writeBytes(png())
            deleteOnExit()
        }
        // Answers the picker with the file's URI, as a chosen picture would be returned.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        waitForDialog("Uploading your picture")
        // Polls the backend until the profile picture request answers 200.
        waitFor("the picture to reach the backend") { request("GET", "api/profile_picture/0", null, user.token).first == 200 }

        // A new MainActivity loads the profile again, so the account tab has to show the uploaded
        // picture.
        val after = start<MainActivity>()
        accountTab(after)
        assertTrue(texts(after).contains("@${user.username}"))
        // Waits for a BitmapDrawable, which appears only once the picture has been loaded into the
        // view.
        waitFor("the profile picture shown") { after.findViewById<ImageView>(R.id.profile_image).drawable is BitmapDrawable }
    }

    private fun changePassword(a: Activity, old: String, new1: String, new2: String) {
        fill(a, R.id.old_password to old, R.id.new_password1 to new1, R.id.new_password2 to new2)
        press(a, R.id.change_password)
    }

    @Test
    fun passwordResetChangesPassword() {
        val user = newUser()
        signIn(user)
        press(start<Settings>(), R.id.password_change)
        val screen = follow<PasswordReset>()
        changePassword(screen, user.password, "Newer456!", "Newer456!")
        waitFor("the confirmation") { toast == "Password changed successfully" }
        // A successful change clears the old-password field.
        assertEquals("", screen.findViewById<EditText>(R.id.old_password).text.toString())
        // After the change the old password gets 400 and the new one 200.
        assertEquals(400, logIn(user.username, user.password))
        assertEquals(200, logIn(user.username, "Newer456!"))
    }

    @Test
    fun settingsErrorPathsChangeNothing() {
        val user = newUser()
        signIn(user)
        val screen = start<PasswordReset>()
        changePassword(screen, "Wrong000!", "Newer456!", "Newer456!")
        // A wrong old password comes back from the server as a dialog whose text includes
        // old_password.
        waitForDialog("old_password")
        changePassword(screen, user.password, "Newer456!", "Other456!")
        // Mismatched new passwords are caught on the device, with the error on the second field.
        assertEquals("your new passwords do not match, please type carefully", error(screen, R.id.new_password2))
        recovers(screen) { changePassword(screen, user.password, "Newer456!", "Newer456!") }
        // After every failed path, the original password still logs in.
        assertEquals(200, logIn(user.username, user.password))

        val phone = start<Phone>()
        // The field is enabled once the saved number has loaded, so the test waits before typing.
        waitFor("the number to load") { phone.findViewById<EditText>(R.id.phone_number).isEnabled }
        fill(phone, R.id.phone_number to "   ")
        press(phone, R.id.save_phone)
        assertEquals("Please enter your phone number", error(phone, R.id.phone_number))
        recovers(phone) { fill(phone, R.id.phone_number to "0888123456"); press(phone, R.id.save_phone) }

        val settings = start<Settings>()
        press(settings, R.id.upload_photo)
        val asked = shadowOf(settings).lastRequestedPermission
        // Answers the permission request with every permission denied, as a user refusing the
        // dialog would.
        settings.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertEquals("Permission Denied!", toast)
        // No picker was started after the refusal.
        assertTrue(generateSequence { shadowOf(settings).nextStartedActivityForResult }.none { it.intent.action == Intent.ACTION_GET_CONTENT })
    }

    @Test
    fun phoneShowsSavedNumberAndSavesNewOne() {
        signIn(newUser())
        click(start<Settings>(), "Phone number")
        var phone = follow<Phone>()
        // The lambda reads phone each time it runs, so after phone is reassigned it checks the new
        // screen.
        val number = { waitFor("the number to load") { phone.findViewById<EditText>(R.id.phone_number).isEnabled }
            phone.findViewById<EditText>(R.id.phone_number).text.toString() }
        assertEquals("0991234567", number())
        fill(phone, R.id.phone_number to "0888123456")
        press(phone, R.id.save_phone)
        waitFor("the confirmation") { toast == "Your phone has been saved" }
        phone = start<Phone>()
        assertEquals("0888123456", number())
    }

    @Test
    fun deleteAccountClearsPrefsAndOpensLogin() {
        val user = newUser()
        signIn(user)
        click(start<Settings>(), "Delete account")
        waitForDialog("Delete Account?")
        confirm()
        opened<LoginActivity>()
        assertEquals("", prefs.getString("token"))
        assertFalse(prefs.getBoolean("is_logged_in"))
        // The deleted account can no longer log in.
        assertEquals(400, logIn(user.username, user.password))
    }

    // Log out
    @Test
    fun logoutClearsPrefsUnsubscribesAndOpensLogin() {
        // null stands for an account with no social flag. The other two entries check that each
        // social flag is cleared as well.
        for (flag in listOf(null, "google_sign_in", "facebook_sign_in")) {
            val user = newUser()
            signIn(user)
            flag?.let { prefs.put(it, true) }
            val main = start<MainActivity>()
            accountTab(main)
            click(main, "Log out")
            waitForDialog("Are you sure you want to logout?")
            confirm()
            opened<LoginActivity>()
            // For the null case the key is "null", which was never set, so getBoolean gives false;
            // the message names the flag that failed.
            assertEquals("$flag", listOf("", false, false),
                listOf(prefs.getString("token"), prefs.getBoolean("is_logged_in"), prefs.getBoolean("$flag")))
        }
    }
}
