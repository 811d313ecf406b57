/*
 * Calls UpdateChecker.maybeNotifyUser directly to trace its throttle, using last_check_time in
 * CatCamUpdatePrefs.
 */
package com.privovik.catcam

import android.app.NotificationManager
import android.content.Context
import com.privovik.catcam.network.UpdateChecker
import com.privovik.catcam.network.UpdateInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest : StandInTest() {

    @Test
    fun notificationIsThrottledPerVersionForFourHoursUnlessForced() {
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val v4 = UpdateInfo(true, 3, 4, "1.3.0", UpdateChecker.DEFAULT_APK_URL, "Faster previews")
        // cancelAll first, so a size of 1 means this one call posted.
        fun posts(info: UpdateInfo, force: Boolean = false): Boolean {
            manager.cancelAll()
            UpdateChecker.maybeNotifyUser(app, info, force)
            return shadowOf(manager).size() == 1
        }
        assertEquals(true, posts(v4))
        // The same version again is suppressed, but force posts it anyway.
        assertEquals(false, posts(v4))
        assertEquals(true, posts(v4, force = true))
        // A newer version posts. Going back to version 4 afterwards is suppressed again.
        assertEquals(true, posts(v4.copy(latestVersionCode = 5, latestVersionName = "1.4.0")))
        assertEquals(false, posts(v4))
        // Moving the stored time to 4 hours and 1 second ago lets version 4 post again.
        app.getSharedPreferences("CatCamUpdatePrefs", Context.MODE_PRIVATE).edit()
            .putLong("last_check_time", System.currentTimeMillis() - 4 * 60 * 60 * 1000L - 1000).commit()
        assertEquals(true, posts(v4))
        // With no update available, nothing posts even when forced.
        assertEquals(false, posts(v4.copy(isUpdateAvailable = false), force = true))
    }
}
