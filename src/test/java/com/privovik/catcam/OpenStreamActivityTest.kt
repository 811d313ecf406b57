/*
 * For both a given URL and a null extra, creating OpenStreamActivity starts one ACTION_VIEW intent
 * with FLAG_ACTIVITY_NEW_TASK and finishes the activity. When the extra is null, LIVE_STREAM_URL
 * is opened instead.
 */
package com.privovik.catcam

import android.content.Intent
import com.privovik.catcam.network.YouTubeStreamChecker
import com.privovik.catcam.ui.OpenStreamActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OpenStreamActivityTest : StandInTest() {

    @Test
    fun meowsOpensGivenOrLivePageAndFinishes() {
        // Each pair is the extra put into the intent and the URL expected in the started intent.
        for ((extra, opened) in listOf("https://www.youtube.com/watch?v=abcdefghijk" to "https://www.youtube.com/watch?v=abcdefghijk",
                null to YouTubeStreamChecker.LIVE_STREAM_URL)) {
            val intent = Intent(app, OpenStreamActivity::class.java).putExtra(OpenStreamActivity.EXTRA_STREAM_URL, extra)
            val activity = Robolectric.buildActivity(OpenStreamActivity::class.java, intent).create().get()
            val view = nextStarted()!!
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals(opened, view.dataString)
            assertTrue(view.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
            assertTrue(activity.isFinishing)
        }
        // Each of the two launches played one meow.
        assertEquals(2, meows.size)
    }
}
