package com.privovik.catcam

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.privovik.catcam.widget.CatCamWidgetProvider
import java.io.File
import org.junit.Before
import org.robolectric.Shadows.shadowOf

/** Base of the tests: sets the stand-ins' input and waits for the app's background work. */
abstract class StandInTest {
    private val dir = File(System.getProperty("stubs.dir", "target/stubs"))

    @Before
    fun resetAppState() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        CatCamWidgetProvider.lastKnownStatus = null
        CatCamWidgetProvider.latestUpdateInfo = null
        youtube()
        updates()
    }

    /** The YouTube stand-in's input; none is an offline channel. */
    fun youtube(vararg input: Pair<String, Any>) = write("youtube.properties", input)

    /** The update server stand-in's input; none offers no release. */
    fun updates(vararg input: Pair<String, Any>) = write("update.properties", input)

    private fun write(name: String, input: Array<out Pair<String, Any>>) =
        File(dir, name).writeText(input.joinToString("\n") { "${it.first}=${it.second}" })

    /** Runs the main looper until [done] holds, while the app's IO coroutines work. */
    fun waitUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    fun Activity.text(id: Int): String = findViewById<TextView>(id)!!.text.toString()

    fun Activity.visibility(id: Int): Int = findViewById<View>(id)!!.visibility
}
