/*
 * Drives MainActivity under Robolectric through the StandInTest helpers. Each test first writes
 * the YouTube and update inputs with youtube() and updates(), then launches the screen or sends it
 * input. It then reads back texts, visibilities, pictures, started intents, toasts and
 * notifications. The inputs must be written before the click or launch that reads them, because a
 * check reads them when it runs. launchMain returns only after the first stream check has enabled
 * the refresh button and the launch's own started intents have been drained, so nextStarted()
 * afterwards sees only what the test itself caused.
 */
package com.privovik.catcam

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.ProgressBar
import com.privovik.catcam.network.UpdateChecker
import com.privovik.catcam.network.YouTubeStreamChecker
import com.privovik.catcam.ui.MainActivity
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : StandInTest() {
    /**
     * Read again on every access, so each test gets the shadow of its own application's
     * NotificationManager.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * performClick runs the listener at once on the test thread; the !! fails the test straight
     * away if the layout lacks the id.
     */
    private fun MainActivity.click(id: Int) = findViewById<View>(id)!!.performClick()

    /**
     * Only the most recent toast is compared, so a toast shown after the wanted one makes this
     * time out.
     */
    private fun waitForToast(text: String) = waitUntil("toast $text") { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun launchShowsLiveStatusAndPushesItToWidgets() {
        // Placed before any YouTube input is set, so the widget first shows Offline. The later
        // title check then proves that the main screen's own check updated the widget.
        val widget = place()
        assertTrue(widget.text(R.id.widget_subtitle).startsWith("Offline"))
        youtube("live" to true, "videoId" to "abcdefghijk", "title" to "Kittens at play")
        val activity = launchMain()
        assertEquals("LIVE", activity.text(R.id.main_status_text))
        assertEquals("Kittens at play", activity.text(R.id.main_video_title))
        assertEquals(View.VISIBLE, activity.visibility(R.id.main_status_dot))
        assertEquals(R.drawable.bg_live_badge, shadowOf(activity.findViewById<View>(R.id.main_status_badge)!!.background).createdFromResId)
        // picture() returns null unless the ImageView holds a BitmapDrawable, so the !! also
        // asserts that a decoded bitmap is shown rather than a resource drawable.
        val preview = activity.window.decorView.picture(R.id.main_preview_image)!!
        assertEquals(480, preview.width)
        assertTrue(near(LIVE_THUMBNAIL, preview.centre()))
        // A 12-hour clock with seconds, for example "Last checked: 9:05:07 PM".
        assertTrue(activity.text(R.id.main_last_updated).matches(Regex("Last checked: \\d{1,2}:\\d{2}:\\d{2} (AM|PM)")))
        assertEquals("Kittens at play", widget.text(R.id.widget_title))
    }

    @Test
    fun refreshMeowsChecksAgainAndRechecksUpdates() {
        // No input has been written since @Before reset both inputs to empty, so this launch sees
        // an offline channel and no release.
        val activity = launchMain()
        assertEquals("OFFLINE", activity.text(R.id.main_status_text))
        assertEquals("Cat Cam (Currently Offline)", activity.text(R.id.main_video_title))
        assertEquals(View.GONE, activity.visibility(R.id.main_status_dot))
        assertEquals(R.drawable.bg_offline_badge, shadowOf(activity.findViewById<View>(R.id.main_status_badge)!!.background).createdFromResId)
        assertTrue(near(OFFLINE_CATS, activity.window.decorView.picture(R.id.main_preview_image)!!.centre()))

        youtube("live" to true, "title" to "Back on air")
        updates("versionCode" to 4, "versionName" to "1.3.0")
        // The new inputs are already on disk, so this refresh reads them for both the stream check
        // and the update check.
        activity.click(R.id.btn_manual_refresh)
        // single() also asserts that exactly one player was created by the click.
        assertEquals(ShadowMediaPlayer.State.STARTED, meows.single().state)
        // Checked before the main looper runs again: the button is disabled and the title reads
        // "Checking…" while the check is still in flight.
        assertFalse(activity.findViewById<View>(R.id.btn_manual_refresh)!!.isEnabled)
        assertEquals("Checking…", activity.text(R.id.main_video_title))
        waitUntil("live") { activity.text(R.id.main_status_text) == "LIVE" }
        assertEquals("Back on air", activity.text(R.id.main_video_title))
        waitUntil("update card") { activity.visibility(R.id.card_update_prompt) == View.VISIBLE }
    }

    @Test
    fun openButtonsOpenStreamChannelOrToast() {
        youtube("live" to true, "videoId" to "abcdefghijk")
        // create() without setup, and no wait, so the first click happens before any check has
        // finished. At that point the open button falls back to LIVE_STREAM_URL because no video
        // id is known yet.
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        activity.click(R.id.btn_open_youtube)
        assertEquals(YouTubeStreamChecker.LIVE_STREAM_URL, nextStarted()!!.dataString)
        waitUntil("the first check") { activity.findViewById<View>(R.id.btn_manual_refresh)!!.isEnabled }
        // Once the check has reported videoId abcdefghijk, both the preview and the open button
        // build the watch URL from it.
        activity.click(R.id.main_preview_image)
        assertEquals("https://www.youtube.com/watch?v=abcdefghijk", nextStarted()!!.dataString)
        activity.click(R.id.btn_open_youtube)
        assertEquals("https://www.youtube.com/watch?v=abcdefghijk", nextStarted()!!.dataString)
        // Each of the three open clicks so far played one meow.
        assertEquals(3, meows.size)
        activity.click(R.id.main_channel_url)
        assertEquals("https://youtube.com/@catcamchannel", nextStarted()!!.dataString)
        // From here on, Robolectric throws ActivityNotFoundException for intents that no activity
        // resolves, so the next open fails and the screen falls back to a toast.
        shadowOf(app).checkActivities(true)
        activity.click(R.id.btn_open_youtube)
        assertEquals("Could not open YouTube link", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun notificationButtonAsksForPermissionThenOpensSettings() {
        // Disabled before launch, so the status text and button label are set for the disabled
        // case.
        notifications.setNotificationsEnabled(false)
        val activity = launchMain()
        assertEquals("Notifications: Disabled (Tap to enable update notifications)", activity.text(R.id.text_notification_status))
        assertEquals("Enable Notifications", activity.text(R.id.btn_notification_opt))
        assertEquals("Installed Version: v1.2.0 (Build 3)", activity.text(R.id.text_installed_version))
        val permission = arrayOf(Manifest.permission.POST_NOTIFICATIONS)

        activity.click(R.id.btn_notification_opt)
        var request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(permission, request.requestedPermissions)
        // The first answer is a denial, which only produces the toast; the labels stay as they
        // were.
        activity.onRequestPermissionsResult(request.requestCode, permission, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Notifications disabled. You can enable them in App Settings.", ShadowToast.getTextOfLatestToast())

        activity.click(R.id.btn_notification_opt)
        request = shadowOf(activity).lastRequestedPermission
        // The permission is granted and notifications are enabled before the callback, so the
        // screen reads Active when it refreshes its status.
        shadowOf(app).grantPermissions(*permission)
        notifications.setNotificationsEnabled(true)
        activity.onRequestPermissionsResult(request.requestCode, permission, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("Update notifications enabled!", ShadowToast.getTextOfLatestToast())
        assertEquals("Notifications: Active (You will be notified when a new version is released)", activity.text(R.id.text_notification_status))
        assertEquals("Notification Settings →", activity.text(R.id.btn_notification_opt))

        // Once notifications are enabled, the same button opens the app's notification settings
        // instead of asking again.
        activity.click(R.id.btn_notification_opt)
        val settings = nextStarted()!!
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(app.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun batteryButtonRequestsExemptionUnlessExempt() {
        val activity = launchMain()
        // Not yet exempt, so the click starts the exemption request with a package: URI.
        activity.click(R.id.btn_battery_opt)
        val request = nextStarted()!!
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        assertEquals("package:com.privovik.catcam", request.dataString)
        // After the exemption is set, the click starts no activity and shows a toast instead.
        shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager).setIgnoringBatteryOptimizations(app.packageName, true)
        activity.click(R.id.btn_battery_opt)
        assertEquals(null, nextStarted())
        assertEquals("Cat Cam is already exempt from battery optimization!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun updateCheckShowsPersistsAndNotifiesOrSaysUpToDate() {
        // An update is offered at launch. It must show the card, persist the UpdateInfo and post
        // one notification titled with the version name.
        updates("versionCode" to 4, "versionName" to "1.3.0", "releaseNotes" to "Faster previews")
        val activity = launchMain()
        waitUntil("update card") { activity.visibility(R.id.card_update_prompt) == View.VISIBLE }
        assertEquals("Update Available: v1.3.0", activity.text(R.id.text_update_title))
        assertEquals("Faster previews", activity.text(R.id.text_update_notes))
        assertEquals("Download & Install v1.3.0", activity.text(R.id.btn_install_update))
        assertEquals(4, UpdateChecker.getPersistedUpdateInfo(app)!!.latestVersionCode)
        assertEquals("Cat Cam Update Available: v1.3.0", notifications.allNotifications.single().extras.getString("android.title"))

        activity.click(R.id.btn_check_updates_now)
        // The "Checking…" toast appears synchronously on click; the result toast arrives once the
        // IO work has finished.
        assertEquals("Checking for latest updates...", ShadowToast.getTextOfLatestToast())
        waitForToast("Update Available: v1.3.0")

        // Version code 3 equals the installed build 3, so nothing newer is offered. The card is
        // hidden and the persisted info is overwritten with isUpdateAvailable false.
        updates("versionCode" to 3, "versionName" to "1.2.0")
        activity.click(R.id.btn_check_updates_now)
        waitForToast("Cat Cam is up to date (v1.2.0)")
        assertEquals(View.GONE, activity.visibility(R.id.card_update_prompt))
        assertFalse(UpdateChecker.getPersistedUpdateInfo(app)!!.isUpdateAvailable)

        // The input names version 4 but carries http=500. The check still ends in the up-to-date
        // toast and the card stays hidden.
        updates("versionCode" to 4, "versionName" to "1.3.0", "http" to 500)
        activity.click(R.id.btn_check_updates_now)
        waitForToast("Cat Cam is up to date (v1.2.0)")
        assertEquals(View.GONE, activity.visibility(R.id.card_update_prompt))

        // A 503 keyed to this one host name does not stop the check from finding version 4.
        updates("versionCode" to 4, "versionName" to "1.3.0", "http.updates.example" to 503)
        activity.click(R.id.btn_check_updates_now)
        waitForToast("Update Available: v1.3.0")
    }

    @Test
    fun installDownloadsIntoCacheAndOpensInstallerOrBrowser() {
        // A 200,000-byte file whose bytes repeat 0..255, so a truncated or reordered copy fails
        // the byte comparison below.
        val apk = File.createTempFile("catcam", ".apk").apply { writeBytes(ByteArray(200_000) { it.toByte() }) }
        updates("versionCode" to 4, "versionName" to "1.3.0", "apk" to apk.path)
        val activity = launchMain()
        waitUntil("update card") { activity.visibility(R.id.card_update_prompt) == View.VISIBLE }
        val progress = activity.findViewById<ProgressBar>(R.id.progress_update_download)!!
        // Synchronously after the click, the button label changes and the progress bar appears;
        // the download itself runs off the main thread.
        activity.click(R.id.btn_install_update)
        assertEquals("Downloading Update...", activity.text(R.id.btn_install_update))
        assertEquals(View.VISIBLE, progress.visibility)
        waitUntil("download") { activity.text(R.id.btn_install_update) == "Install Update" }
        assertEquals(100, progress.progress)
        val installer = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The installer gets a FileProvider content URI for the updates root and the file
        // catcam_update.apk, plus a read grant, rather than a file path.
        assertEquals("content://com.privovik.catcam.fileprovider/updates/catcam_update.apk", installer.dataString)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The download lands in the app's cache directory byte for byte.
        assertArrayEquals(apk.readBytes(), File(app.cacheDir, "catcam_update.apk").readBytes())

        // With the source deleted the download fails. The button then offers a retry and
        // DEFAULT_APK_URL is opened in the browser.
        apk.delete()
        activity.click(R.id.btn_install_update)
        waitUntil("failed download") { activity.text(R.id.btn_install_update) == "Retry Download" }
        assertEquals(UpdateChecker.DEFAULT_APK_URL, nextStarted()!!.dataString)
    }

    @Test
    fun updateNotificationOpensMainScreenWithUpdateCard() {
        updates("versionCode" to 4, "versionName" to "1.3.0", "releaseNotes" to "Faster previews")
        launchMain()
        // The notification is posted by the launch's update check, so the test waits for it rather
        // than asserting straight away.
        waitUntil("notification") { notifications.size() == 1 }
        val opened = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        // The screen is started from the notification's saved content intent and checked right
        // after setup, without waitUntil.
        val activity = Robolectric.buildActivity(MainActivity::class.java, opened).setup().get()
        assertEquals(View.VISIBLE, activity.visibility(R.id.card_update_prompt))
        assertEquals("Update Available: v1.3.0", activity.text(R.id.text_update_title))
        assertEquals("Faster previews", activity.text(R.id.text_update_notes))
    }
}
