/*
 * Runs in native graphics mode so drawing the decor view into a Bitmap yields real pixels. The
 * second screen is whichever activity the splash started, built from that same intent. Its texts
 * are walked recursively, hidden subtrees skipped.
 */
package veltavio.app.application

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.BackendServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start command: runs the app under Robolectric as Android would, with the backend stand-in,
 * launches SplashScreenActivity, follows it to the next screen, writes a PNG of that screen to
 * target/screen.png and prints its visible texts. Run by `mvn test -Dtest=AppHost`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
    @Test
    fun start() {
        BackendServer.start()
        // setup runs the activity through create, start and resume, so the splash has already
        // started its next screen.
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        val next = shadowOf(splash).nextStartedActivity
        // asSubclass throws at once if the started component is not an Activity.
        val screen = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(android.app.Activity::class.java), next).setup().get()
        val root = screen.window.decorView
        // The size comes from the layout done in setup; ARGB_8888 keeps full colour.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/screen.png")
        // PNG is lossless, so the quality argument has no effect on the image.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Showing ${screen.javaClass.simpleName}; screenshot: ${png.absolutePath}")
        printTexts(root)
    }

    private fun printTexts(view: View) {
        // isShown is false for a hidden view or one under a hidden parent, so whole hidden
        // subtrees are skipped.
        if (!view.isShown) return
        if (view is TextView) {
            // An empty field prints its hint instead, so input boxes still show what they ask for.
            val text = view.text.ifEmpty { view.hint ?: "" }
            if (text.isNotBlank()) println("  ${view.javaClass.simpleName}: $text")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
