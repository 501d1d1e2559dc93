/*
 * Shared helpers for the job tests: starting the backend, names that never collide, running the
 * main looper until a condition holds, faking the network, launching activities, collecting shown
 * texts, and making users and items directly over HTTP. newUser registers through the auth
 * endpoints, signIn writes that user into the shared preferences the app reads, and postItem seeds
 * items through the multipart upload. request and multipart both open an HttpURLConnection to
 * BackendServer.baseUrl plus a path and hand it to answer for status and body. fakeNetwork
 * replaces the JVM-wide ProxySelector only for the length of its block.
 */
package veltavio.app.application

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.BackendServer
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import veltavio.app.application.providers.SharedPreferenceHelper

/** Shared steps of the job tests: the backend stand-in, waiting for answers, users and items. */
object TestSupport {
    /**
     * Bumped on every unique call, so two names made in the same nanosecond still differ.
     */
    private var counter = 0

    fun startBackend() = BackendServer.start()

    /** A name no other test uses (the backend and the Firebase tree live as long as the JVM). */
    fun unique(prefix: String) = "$prefix${System.nanoTime() % 1_000_000_000}x${++counter}"

    /** Runs the main looper until the condition holds, while Volley, Room and uploads answer. */
    fun waitFor(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        // Wall-clock deadline; the condition is checked before the deadline, so it runs at least
        // once even with a zero timeout.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Runs everything queued on the main looper, so callbacks posted from background
            // threads are handled.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            // Sleeps between rounds so other threads can post their results.
            Thread.sleep(20)
        }
    }

    /**
     * Runs the block while every HTTP request goes to a server on this machine that breaks off its
     * answer in the body, so that Volley reports a plain NetworkError, as after a failed read.
     */
    fun <T> brokenNetwork(block: () -> T) = fakeNetwork("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n10\r\n{", 0, block)

    /** Runs the block while every HTTP request is answered, delayMs late, with the JSON body. */
    fun <T> answering(json: String, delayMs: Long = 0, block: () -> T) =
        fakeNetwork("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: ${json.length}\r\n\r\n$json", delayMs, block)

    /** Runs the block while every HTTP request goes to a server on this machine that sends the reply, delayMs late. */
    private fun <T> fakeNetwork(reply: String, delayMs: Long, block: () -> T): T {
        // Port 0 lets the system pick a free port; bound to loopback only, backlog 50.
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        // Serves one connection at a time on a daemon thread, so the JVM can exit while it waits.
        Thread {
            while (true) {
                // Closing the server socket at the end makes accept throw, which ends the loop.
                val socket = try { server.accept() } catch (e: IOException) { break }
                socket.use {
                    val input = it.getInputStream()
                    val head = StringBuilder()
                    // Reads the request head byte by byte up to the blank line, stopping early at
                    // end of stream.
                    while (!head.endsWith("\r\n\r\n")) head.append(input.read().takeIf { c -> c >= 0 }?.toChar() ?: break)
                    // Consumes as many body bytes as Content-Length says, matched
                    // case-insensitively; without the header nothing is read.
                    input.readNBytes(Regex("(?i)content-length: *(\\d+)").find(head)?.groupValues?.get(1)?.toInt() ?: 0)
                    Thread.sleep(delayMs)
                    // The same reply goes to every request; brokenNetwork's announces a chunk of
                    // 0x10 = 16 bytes but sends one, then the socket closes, so the read ends
                    // short.
                    it.getOutputStream().write(reply.toByteArray())
                }
            }
        }.apply { isDaemon = true }.start()
        // Saved so the real proxy choice comes back after the block.
        val previous = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            // Sends every URI through the local server as an HTTP proxy, for any connection that
            // consults the default ProxySelector.
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, server.localSocketAddress))
            // Failures are ignored; there is no other proxy to try.
            override fun connectFailed(uri: URI, address: SocketAddress, e: IOException) {}
        })
        try {
            return block()
        } finally {
            // Restored and closed even when the block throws.
            ProxySelector.setDefault(previous)
            server.close()
        }
    }

    /** The next activity the app started, or null. */
    fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /** Waits until the app starts an activity, and returns its intent. */
    fun waitForStart(what: String, timeoutMs: Long = 15_000): Intent {
        var intent: Intent? = null
        // Each poll consumes one intent, so this returns the first one queued.
        waitFor("$what to start", timeoutMs) {
            intent = nextStarted()
            intent != null
        }
        return intent!!
    }

    /** Starts the activity an intent names, as Android would. */
    fun <T : Activity> launch(type: Class<T>, intent: Intent = Intent(RuntimeEnvironment.getApplication(), type)): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup()

    /** Every shown text below a view, joined by new lines. */
    fun texts(view: View): String {
        // Hidden views contribute nothing, children included.
        if (!view.isShown) return ""
        // A TextView adds its text and a newline, even when its text is empty.
        val own = if (view is TextView) view.text.toString() + "\n" else ""
        if (view !is ViewGroup) return own
        // Children in order, depth first, so the texts follow layout order.
        return own + (0 until view.childCount).joinToString("") { texts(view.getChildAt(it)) }
    }

    fun texts(activity: Activity) = texts(activity.window.decorView)

    /**
     * token authenticates requests as this user; pk is the backend's user id as text.
     */
    class TestUser(val username: String, val password: String, val token: String, val pk: String, val first: String, val last: String)

    /** Registers an account with the backend, as SignupActivity does. */
    fun newUser(prefix: String = "user"): TestUser {
        val username = unique(prefix)
        // Both passwords match, as the signup form sends them.
        val body = JSONObject().put("username", username).put("password1", "Secret123!").put("password2", "Secret123!")
            .put("email", "$username@example.com").put("first_name", "Ada").put("last_name", "Banda").put("phone_number", "0991234567")
        // The registration answer's key is the auth token.
        val token = JSONObject(request("POST", "rest-auth/registration/", body.toString(), null).second).getString("key")
        // pk is read as text whatever its JSON type.
        val pk = JSONObject(request("GET", "rest-auth/user/", null, token).second).get("pk").toString()
        return TestUser(username, "Secret123!", token, pk, "Ada", "Banda")
    }

    /** Stores what SetupScreen stores for a signed-in user. */
    fun signIn(user: TestUser) {
        val prefs = SharedPreferenceHelper.getInstance(RuntimeEnvironment.getApplication())
        prefs.put("token", user.token)
        prefs.put("user_name", user.username)
        prefs.put("id", user.pk)
        prefs.put("name", "${user.first} ${user.last}")
        // The picture URL is the app's imageurl string with 1 appended, the same for every user.
        prefs.put("profile_picture", RuntimeEnvironment.getApplication().getString(R.string.imageurl) + "1")
        prefs.put("is_logged_in", true)
    }

    /** Posts an item as SellFragment's upload does, its pictures the placeholders advert1.png, advert2.png ...; returns its id. */
    fun postItem(user: TestUser, name: String, price: String = "2500", category: String = "Cars",
                 location: String = "Blantyre", pictures: Int = 1): String {
        // index is the picture count as text, matching the file fields image0 onward; pictures = 2
        // gives index "2", image0 from advert1.png and image1 from advert2.png.
        val params = JSONObject().put("item", name).put("price", price).put("location", location).put("category", category)
            .put("description", "A good $name").put("token", user.token).put("index", pictures.toString())
        val files = (0 until pictures).map { "image$it" to png(it + 1) }
        val (code, answer) = multipart("api/upload/", params.toString(), files)
        // Anything but 200 fails the test with the status and body.
        if (code != 200) fail("upload failed: $code $answer")
        return JSONObject(answer).get("id").toString()
    }

    /** The backend's answer to a JSON request: status code and body. */
    fun request(method: String, path: String, body: String?, token: String?): Pair<Int, String> {
        val connection = URL(BackendServer.baseUrl() + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("Content-Type", "application/json")
        // The Authorization header is Token followed by the key, sent only when a token is given.
        if (token != null) connection.setRequestProperty("Authorization", "Token $token")
        // A body is written only when given, so GET requests with null send none.
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        return answer(connection)
    }

    private fun multipart(path: String, itemParameters: String, files: List<Pair<String, ByteArray>>): Pair<Int, String> {
        // Includes the nano time to keep the boundary distinct from anything in the parts.
        val boundary = "----test${System.nanoTime()}"
        val out = ByteArrayOutputStream()
        // itemparameters goes first, a plain part holding the JSON.
        out.write("--$boundary\r\nContent-Disposition: form-data; name=\"itemparameters\"\r\n\r\n$itemParameters\r\n".toByteArray())
        for ((field, bytes) in files) {
            out.write("--$boundary\r\nContent-Disposition: form-data; name=\"$field\"; filename=\"$field.png\"\r\nContent-Type: image/png\r\n\r\n".toByteArray())
            out.write(bytes)
            out.write("\r\n".toByteArray())
        }
        // The closing boundary ends with two dashes.
        out.write("--$boundary--\r\n".toByteArray())
        val connection = URL(BackendServer.baseUrl() + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        connection.outputStream.use { it.write(out.toByteArray()) }
        return answer(connection)
    }

    private fun answer(connection: HttpURLConnection): Pair<Int, String> {
        // Reading responseCode sends the request if it has not gone yet.
        val code = connection.responseCode
        // Codes of 400 and above carry their body on the error stream; a null stream yields an
        // empty body.
        val stream = if (code < 400) connection.inputStream else connection.errorStream
        return code to (stream?.use { String(it.readBytes()) } ?: "")
    }

    /** A small PNG picture: the backend stand-in's placeholder advert<n>.png. */
    fun png(n: Int = 1): ByteArray = TestSupport::class.java.getResourceAsStream("/backend/media/adverts/advert$n.png")!!.use { it.readBytes() }
}
