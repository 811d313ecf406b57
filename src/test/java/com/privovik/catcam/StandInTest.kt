package com.privovik.catcam

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import com.privovik.catcam.host.CatCamHost
import com.privovik.catcam.ui.MainActivity
import com.privovik.catcam.widget.CatCamWidgetProvider
import java.io.File
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** Base of the tests: sets the stand-ins' input, starts the app as the host does, and waits for its work. */
abstract class StandInTest {
    private val dir = File(System.getProperty("stubs.dir", "target/stubs"))
    val app get() = RuntimeEnvironment.getApplication()
    /** The meows played so far: players that the app created and started. */
    val meows = mutableListOf<ShadowMediaPlayer>()

    @Before
    fun resetAppState() {
        CatCamWidgetProvider.lastKnownStatus = null
        CatCamWidgetProvider.latestUpdateInfo = null
        // FileProvider caches its roots per process; each test has its own cache directory.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        youtube()
        updates()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(660, 0) }
        ShadowMediaPlayer.setCreateListener { _, player -> meows += player }
        CatCamHost.startProcess(app)
    }

    /** The YouTube stand-in's input; none is an offline channel. */
    fun youtube(vararg input: Pair<String, Any>) = write("youtube.properties", input)

    /** The update server stand-in's input; none offers no release. */
    fun updates(vararg input: Pair<String, Any>) = write("update.properties", input)

    private fun write(name: String, input: Array<out Pair<String, Any>>) =
        File(dir, name).writeText(input.joinToString("\n") { "${it.first}=${it.second}" })

    /** Runs the main looper until [done] holds, while the app's IO coroutines work. */
    fun waitUntil(what: String, done: () -> Boolean) {
        if (!CatCamHost.settle(30_000, done)) throw AssertionError("timed out waiting for $what")
    }

    /** Launches the main screen and waits for its first stream check. */
    fun launchMain(intent: Intent? = null): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        waitUntil("the first check") { activity.findViewById<View>(R.id.btn_manual_refresh)!!.isEnabled }
        shadowOf(Looper.getMainLooper()).idle()
        while (nextStarted() != null) { } // the launch's own permission request
        return activity
    }

    /** Places one widget as the start does and waits until its checks have finished. */
    fun place(): View = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(CatCamHost.placeWidget(app)).also { CatCamHost.awaitChecks() }

    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    fun View.text(id: Int): String = findViewById<TextView>(id)!!.text.toString()

    fun View.picture(id: Int): Bitmap? = (findViewById<ImageView>(id)!!.drawable as? BitmapDrawable)?.bitmap

    fun Activity.text(id: Int): String = window.decorView.text(id)

    fun Activity.visibility(id: Int): Int = findViewById<View>(id)!!.visibility

    /** The colour of a picture's centre, as 0xRRGGBB. */
    fun Bitmap.centre(): Int = getPixel(width / 2, height / 2) and 0xFFFFFF

    /** Whether two colours differ by at most [tolerance] in each channel (JPEG and RGB_565 shift them a little). */
    fun near(expected: Int, actual: Int, tolerance: Int = 12) =
        (0..16 step 8).all { Math.abs((expected shr it and 0xFF) - (actual shr it and 0xFF)) <= tolerance }

    companion object {
        const val LIVE_THUMBNAIL = 0xE65100
        const val MAXRES = 0x1565C0
        const val SD = 0x2E7D32
        const val HQ = 0x6A1B9A
        const val OFFLINE_CATS = 0x455A64
    }
}
