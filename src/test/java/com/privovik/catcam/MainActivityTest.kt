package com.privovik.catcam

import android.view.View
import com.privovik.catcam.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : StandInTest() {

    @Test
    fun launchShowsLiveStatus() {
        youtube("live" to true, "videoId" to "abcdefghijk", "title" to "Kittens at play")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil("LIVE") { activity.text(R.id.main_status_text) == "LIVE" }
        assertEquals("Kittens at play", activity.text(R.id.main_video_title))
        assertEquals(View.VISIBLE, activity.visibility(R.id.main_status_dot))
    }
}
