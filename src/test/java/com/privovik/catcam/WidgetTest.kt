/*
 * Tests the home-screen widget under Robolectric. place() binds one CatCamWidgetProvider widget
 * and returns its inflated view, and the tests watch that view change as checks finish. Freshness
 * comes from two schedules: an AlarmManager alarm with ACTION_AUTO_UPDATE and unique backup work
 * named CatCamWidgetBackupWorker. Both are checked to be set when a widget is placed or after a
 * boot or package replacement, and removed when the last widget is disabled.
 */
package com.privovik.catcam

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.View
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import com.privovik.catcam.network.YouTubeStreamChecker
import com.privovik.catcam.receiver.BootReceiver
import com.privovik.catcam.ui.MainActivity
import com.privovik.catcam.ui.OpenStreamActivity
import com.privovik.catcam.widget.CatCamWidgetProvider
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WidgetTest : StandInTest() {
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val provider get() = ComponentName(app, CatCamWidgetProvider::class.java)

    /**
     * peekNextScheduledAlarm gives the earliest alarm; its PendingIntent's saved intent carries
     * the action that identifies the app's refresh alarm.
     */
    @Suppress("DEPRECATION")
    private fun nextAlarmAction() = alarms.peekNextScheduledAlarm()?.let { shadowOf(it.operation).savedIntent.action }

    /**
     * null when the unique work was never enqueued; it stays non-null after cancellation, with
     * state CANCELLED.
     */
    private fun backup(): WorkInfo? = WorkManager.getInstance(app).getWorkInfosForUniqueWork("CatCamWidgetBackupWorker").get().singleOrNull()

    /**
     * The click fires the widget's PendingIntent. Idling the main looper then delivers any
     * broadcast it sent. Returns the next started activity, or null when the tap only broadcast.
     */
    private fun View.tap(id: Int): Intent? {
        findViewById<View>(id)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return nextStarted()
    }

    private fun waitForSubtitle(widget: View, start: String) = waitUntil(start) { widget.text(R.id.widget_subtitle).startsWith(start) }

    @Test
    fun placedLiveWidgetShowsStreamAndOpensIt() {
        youtube("live" to true, "videoId" to "abcdefghijk", "title" to "Kittens at play")
        val widget = place()
        waitForSubtitle(widget, "Live on YouTube • ")
        // A 12-hour time without seconds, for example "Live on YouTube • 9:05 PM".
        assertTrue(widget.text(R.id.widget_subtitle).matches(Regex("Live on YouTube • \\d{1,2}:\\d{2} (AM|PM)")))
        assertEquals("Kittens at play", widget.text(R.id.widget_title))
        assertEquals(View.VISIBLE, widget.findViewById<View>(R.id.badge_live)!!.visibility)
        assertEquals(View.GONE, widget.findViewById<View>(R.id.badge_offline)!!.visibility)
        assertEquals(View.GONE, widget.findViewById<View>(R.id.badge_update)!!.visibility)
        assertTrue(near(LIVE_THUMBNAIL, widget.picture(R.id.widget_image)!!.centre()))
        assertEquals(CatCamWidgetProvider.ACTION_AUTO_UPDATE, nextAlarmAction())
        // The alarm is due five minutes after now on the elapsed-realtime clock.
        assertEquals(5 * 60_000L, alarms.peekNextScheduledAlarm()!!.triggerAtMs - SystemClock.elapsedRealtime())
        assertEquals(WorkInfo.State.ENQUEUED, backup()!!.state)
        // The picture, the bottom bar and the live badge all open the same stream page through
        // OpenStreamActivity.
        for (id in intArrayOf(R.id.widget_image, R.id.widget_bottom_bar, R.id.badge_live)) {
            val open = widget.tap(id)!!
            assertEquals(OpenStreamActivity::class.java.name, open.component!!.className)
            assertEquals("https://www.youtube.com/watch?v=abcdefghijk", open.getStringExtra(OpenStreamActivity.EXTRA_STREAM_URL))
        }
    }

    @Test
    fun placedOfflineWidgetOpensWatchedChannelAndShowsUpdateBadge() {
        updates("versionCode" to 4, "versionName" to "1.3.0", "releaseNotes" to "Faster previews")
        val widget = place()
        // The badge and the subtitle come from separate checks that finish in either order, so
        // each gets its own wait.
        waitUntil("update badge") { widget.findViewById<View>(R.id.badge_update)!!.visibility == View.VISIBLE }
        waitForSubtitle(widget, "Offline • ")
        assertEquals("Cat Cam", widget.text(R.id.widget_title))
        assertEquals(View.VISIBLE, widget.findViewById<View>(R.id.badge_offline)!!.visibility)
        assertEquals(View.GONE, widget.findViewById<View>(R.id.badge_live)!!.visibility)
        assertTrue(near(OFFLINE_CATS, widget.picture(R.id.widget_image)!!.centre()))
        // When offline, the offline badge opens the channel rather than a video.
        assertEquals(YouTubeStreamChecker.BASE_CHANNEL_URL, widget.tap(R.id.badge_offline)!!.getStringExtra(OpenStreamActivity.EXTRA_STREAM_URL))
        assertEquals("v1.3.0", widget.text(R.id.text_update_ver))
        // The update badge opens the main screen with the release details as extras.
        val update = widget.tap(R.id.badge_update)!!
        assertEquals(MainActivity::class.java.name, update.component!!.className)
        assertTrue(update.getBooleanExtra("EXTRA_UPDATE_AVAILABLE", false))
        assertEquals("1.3.0", update.getStringExtra("EXTRA_LATEST_VERSION"))
        assertEquals("Faster previews", update.getStringExtra("EXTRA_RELEASE_NOTES"))
    }

    @Test
    fun refreshButtonMeowsAndChecksAgainOrKeepsSavedStatusOnFailure() {
        youtube("live" to true, "title" to "Kittens at play")
        val widget = place()
        waitForSubtitle(widget, "Live on YouTube")
        youtube("live" to true, "title" to "Kittens asleep")
        widget.tap(R.id.btn_refresh)
        // The meow and the toast happen on the tap itself; the fresh title comes later from the IO
        // check.
        assertEquals(1, meows.size)
        assertEquals("Refreshing Cat Cam feed...", ShadowToast.getTextOfLatestToast())
        waitUntil("fresh check") { widget.text(R.id.widget_title) == "Kittens asleep" }

        // A failing check keeps the saved live status and title instead of showing Offline.
        youtube("http" to 500)
        widget.tap(R.id.btn_refresh_container)
        waitForSubtitle(widget, "Live on YouTube")
        assertEquals("Kittens asleep", widget.text(R.id.widget_title))
    }

    @Test
    fun alarmAndBackupWorkKeepItFreshUntilTheLastWidgetGoes() {
        val widget = place()
        waitForSubtitle(widget, "Offline")
        youtube("live" to true, "title" to "Alarm check")
        // Firing the alarm runs a check with the new input and schedules the next alarm.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        waitUntil("alarm check") { widget.text(R.id.widget_title) == "Alarm check" }
        assertEquals(CatCamWidgetProvider.ACTION_AUTO_UPDATE, nextAlarmAction())

        // Empty input means an offline channel; the worker must push that to the widget and
        // succeed.
        youtube()
        assertEquals(ListenableWorker.Result.success(), runBackupWork())
        // "Offline • " is exactly 10 characters, so take(10) compares the prefix before the time.
        assertEquals("Offline • ", widget.text(R.id.widget_subtitle).take(10))

        // Disabled is sent when the last widget goes: it cancels the alarm at once, while
        // cancelling the backup work runs asynchronously, hence the wait.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, alarms.peekNextScheduledAlarm())
        waitUntil("backup cancelled") { backup()!!.state == WorkInfo.State.CANCELLED }
    }

    /** Runs the enqueued backup work's worker as WorkManager does: created by class name from the configured factory. */
    private fun runBackupWork(): ListenableWorker.Result {
        val work = backup()!!
        val manager = WorkManagerImpl.getInstance(app)
        // The parameters are built from the live WorkManager's executors, factory and database, so
        // the worker is created and runs as a scheduled run would.
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, work.tags, WorkerParameters.RuntimeExtras(), 0, 0,
            manager.configuration.executor, manager.workTaskExecutor, manager.configuration.workerFactory,
            WorkProgressUpdater(manager.workDatabase, manager.workTaskExecutor),
            WorkForegroundUpdater(manager.workDatabase, manager.processor, manager.workTaskExecutor))
        // WorkRequest tags each request with its worker class name, so the tag ending in "Worker"
        // names the class to create.
        val worker = manager.configuration.workerFactory
            .createWorkerWithDefaultFallback(app, work.tags.single { it.endsWith("Worker") }, params) as CoroutineWorker
        // doWork runs on the test thread, outside WorkManager's scheduling, and its Result is
        // returned directly.
        return runBlocking { worker.doWork() }
    }

    @Test
    fun bootReschedulesAndRefreshesOnlyWhenWidgetsExist() {
        // With no widgets placed, a boot schedules no alarm.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setComponent(ComponentName(app, BootReceiver::class.java)))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, alarms.peekNextScheduledAlarm())

        val widget = place()
        waitForSubtitle(widget, "Offline")
        CatCamWidgetProvider.cancelAlarm(app)
        // result.get() blocks until the cancellation is applied, so the ENQUEUED state later
        // belongs to work the package-replaced broadcast enqueued again.
        WorkManager.getInstance(app).cancelUniqueWork("CatCamWidgetBackupWorker").result.get()
        youtube("live" to true, "title" to "After the update")
        // MY_PACKAGE_REPLACED reaches the same receiver. With a widget present, it refreshes the
        // widget and restores both the alarm and the backup work.
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setComponent(ComponentName(app, BootReceiver::class.java)))
        waitUntil("boot refresh") { widget.text(R.id.widget_title) == "After the update" }
        assertEquals(CatCamWidgetProvider.ACTION_AUTO_UPDATE, nextAlarmAction())
        assertEquals(WorkInfo.State.ENQUEUED, backup()!!.state)
    }
}
