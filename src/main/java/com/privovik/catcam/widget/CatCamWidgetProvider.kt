/*
 * Drives a home-screen widget that shows whether a YouTube stream is live, and whether an app
 * update is available, by rendering RemoteViews for every placed widget instance. Refreshes come
 * from three sources: platform widget callbacks, a self-rescheduling one-shot AlarmManager
 * broadcast, and a manual refresh button, all of which end in performStreamCheck.
 * performStreamCheck runs the network checks on a coroutine and then re-renders every widget.
 * Companion fields cache the last status and update info in process memory so a render can happen
 * at once, before any network result arrives.
 */
package com.privovik.catcam.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import android.widget.Toast

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import com.privovik.catcam.R
import com.privovik.catcam.data.StreamStatus
import com.privovik.catcam.network.UpdateChecker
import com.privovik.catcam.network.UpdateInfo
import com.privovik.catcam.network.YouTubeStreamChecker
import com.privovik.catcam.ui.MainActivity
import com.privovik.catcam.ui.OpenStreamActivity
import com.privovik.catcam.util.CatSoundPlayer

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class CatCamWidgetProvider : AppWidgetProvider() {

    companion object {
        private const val TAG = "CatCamWidget"
        const val ACTION_MANUAL_REFRESH = "com.privovik.catcam.ACTION_MANUAL_REFRESH"
        const val ACTION_AUTO_UPDATE = "com.privovik.catcam.ACTION_AUTO_UPDATE"
        /**
         * Read by both the alarm and its fallback path, so changing it changes every scheduled
         * wakeup.
         */
        private const val UPDATE_INTERVAL_MS = 5 * 60 * 1000L // 5 minutes in milliseconds

        /**
         * Each call replaces any pending alarm rather than adding a second one, because request
         * code 1001 with the same action matches the existing PendingIntent. The alarm fires only
         * once, so the ACTION_AUTO_UPDATE branch of onReceive has to call this again to keep the
         * cycle going.
         */
        fun scheduleNextAlarm(context: Context) {
            try {
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
                val intent = Intent(context, CatCamWidgetProvider::class.java).apply {
                    action = ACTION_AUTO_UPDATE
                }
                // cancelAlarm finds this alarm only through the same request code 1001 and an
                // intent with the same component and action, so the three must stay in step.
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    1001,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                // The time is measured from boot to match ELAPSED_REALTIME_WAKEUP. For example, an
                // elapsedRealtime of 1,000,000 ms gives a trigger of 1,300,000 ms, and wall-clock
                // changes do not move it.
                val triggerAt = SystemClock.elapsedRealtime() + UPDATE_INTERVAL_MS

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    // From Android S on, exact alarms depend on a special app access that the user
                    // can deny. In that case the inexact variant still wakes the device, though
                    // the system may deliver it late.
                    if (alarmManager.canScheduleExactAlarms()) {
                        alarmManager.setExactAndAllowWhileIdle(
                            AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            triggerAt,
                            pendingIntent
                        )
                        Log.d(TAG, "Scheduled exact 5-min alarm")
                    } else {
                        alarmManager.setAndAllowWhileIdle(
                            AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            triggerAt,
                            pendingIntent
                        )
                        Log.d(TAG, "Scheduled inexact 5-min alarm (exact permission not granted)")
                    }
                } else {
                    // Before S no exact-alarm access check exists, so the exact call is made
                    // without one.
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        triggerAt,
                        pendingIntent
                    )
                    Log.d(TAG, "Scheduled exact 5-min alarm")
                }
                Log.d(TAG, "Scheduled next 5-min alarm for $UPDATE_INTERVAL_MS ms from now")
            } catch (t: Throwable) {
                Log.e(TAG, "Failed to schedule next alarm: ${t.message}", t)
                // On any failure above, this tries once more with a plain inexact set. Errors here
                // are swallowed, so no wakeup may get scheduled and the next refresh then relies
                // on the widget callbacks or the WorkManager job.
                try {
                    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
                    val intent = Intent(context, CatCamWidgetProvider::class.java).apply { action = ACTION_AUTO_UPDATE }
                    val pendingIntent = PendingIntent.getBroadcast(context, 1001, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                    val triggerAt = SystemClock.elapsedRealtime() + UPDATE_INTERVAL_MS
                    alarmManager?.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pendingIntent)
                } catch (t2: Throwable) {}
            }
        }

        /**
         * Tears down the 5-minute cycle. It is called from onDisabled once no widget instance
         * remains.
         */
        fun cancelAlarm(context: Context) {
            try {
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
                val intent = Intent(context, CatCamWidgetProvider::class.java).apply {
                    action = ACTION_AUTO_UPDATE
                }
                // FLAG_NO_CREATE makes getBroadcast return null instead of creating a
                // PendingIntent when no matching alarm intent exists, which the null check below
                // relies on.
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    1001,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE
                )
                if (pendingIntent != null) {
                    alarmManager.cancel(pendingIntent)
                    // Cancelling the PendingIntent itself as well as the alarm means a later
                    // FLAG_NO_CREATE lookup finds nothing.
                    pendingIntent.cancel()
                    Log.d(TAG, "Cancelled 5-min update alarm")
                }
            } catch (t: Throwable) {
                Log.e(TAG, "Failed to cancel alarm: ${t.message}", t)
            }
        }

        /**
         * Sets up a periodic fallback that runs WidgetUpdateWorker, which is separate from the
         * alarm chain. It uses 15 minutes because that is WorkManager's minimum periodic interval,
         * and it waits for a connected network before running.
         */
        fun scheduleWorkManagerBackup(context: Context) {
            val backupUpdateRequest = PeriodicWorkRequestBuilder<WidgetUpdateWorker>(
                15, TimeUnit.MINUTES // Minimum background interval
            )
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()

            // KEEP leaves an already enqueued job and its timing untouched, so calling this again
            // does not restart the period. The unique name must match the one cancelled in
            // onDisabled.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "CatCamWidgetBackupWorker",
                ExistingPeriodicWorkPolicy.KEEP,
                backupUpdateRequest
            )
        }

        // Cached in-memory copies of the last stream status and update info.
        internal var lastKnownStatus: StreamStatus? = null
        internal var latestUpdateInfo: UpdateInfo? = null

        /**
         * Stores the status first so later renders, timeouts and failures can fall back to it,
         * then renders every instance of this provider that is currently placed.
         */
        fun updateAllWidgetsWithStatus(context: Context, status: StreamStatus) {
            lastKnownStatus = status
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val componentName = ComponentName(context, CatCamWidgetProvider::class.java)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
            for (appWidgetId in appWidgetIds) {
                renderWidget(context, appWidgetManager, appWidgetId, status)
            }
        }

        // Renders the widget onto the widget_catcam_2x2 layout.
        //
        // Rule of thumb:
        //   LIVE  -> widget_image = thumbnailBitmap ?: cached thumbnail ?: offline cats, badge_live visible; title + subtitle
        //   OFFLINE -> widget_image = thumbnailBitmap ?: offline cats, badge_offline visible, title "Cat Cam"
        fun renderWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, status: StreamStatus) {
            // A fresh RemoteViews is built and every badge, text and click target is set on each
            // call, because updateAppWidget replaces the widget's whole view state.
            val views = RemoteViews(context.packageName, R.layout.widget_catcam_2x2)

            // Subtitle embeds the last-update time. Shown in both LIVE and OFFLINE.
            val timeFormat = SimpleDateFormat("h:mm a", Locale.getDefault())
            // The subtitle time comes from the status, not the clock. For example, a
            // lastUpdatedTime of 14:05 local time renders as "2:05 PM" in a US locale.
            val timeStr = timeFormat.format(Date(status.lastUpdatedTime))

            if (status.isLive) {
                // Live images fall back in this order: the status bitmap, then the cached
                // thumbnail, then the offline cats bitmap, and finally the bundled drawable. The
                // offline branch skips the cached thumbnail.
                val bmToUse = status.thumbnailBitmap
                    ?: YouTubeStreamChecker.getCachedThumbnailBitmap(context)
                if (bmToUse != null) {
                    views.setImageViewBitmap(R.id.widget_image, bmToUse)
                } else {
                    val fallbackBm = YouTubeStreamChecker.getOfflineCatsBitmap(context)
                    if (fallbackBm != null) {
                        views.setImageViewBitmap(R.id.widget_image, fallbackBm)
                    } else {
                        views.setImageViewResource(R.id.widget_image, R.drawable.offline_cats)
                    }
                }
                views.setViewVisibility(R.id.badge_live, View.VISIBLE)
                views.setViewVisibility(R.id.badge_offline, View.GONE)
                // An empty title falls back to "Cat Cam". The offline branch always uses that
                // fixed title.
                views.setTextViewText(R.id.widget_title, status.title.ifEmpty { "Cat Cam" })
                views.setTextViewText(R.id.widget_subtitle, "Live on YouTube \u2022 $timeStr")
            } else {
                val bmToUse = status.thumbnailBitmap
                    ?: YouTubeStreamChecker.getOfflineCatsBitmap(context)
                if (bmToUse != null) {
                    views.setImageViewBitmap(R.id.widget_image, bmToUse)
                } else {
                    views.setImageViewResource(R.id.widget_image, R.drawable.offline_cats)
                }
                views.setViewVisibility(R.id.badge_live, View.GONE)
                views.setViewVisibility(R.id.badge_offline, View.VISIBLE)
                views.setTextViewText(R.id.widget_title, "Cat Cam")
                views.setTextViewText(R.id.widget_subtitle, "Offline \u2022 $timeStr")
            }

            // Taps open the stream via OpenStreamActivity: in LIVE the stored stream URL,
            // in OFFLINE the channel page.
            val streamUrl = if (status.isLive) {
                // An empty stored URL falls back to the fixed live-stream URL.
                status.streamUrl.ifEmpty { YouTubeStreamChecker.LIVE_STREAM_URL }
            } else {
                YouTubeStreamChecker.BASE_CHANNEL_URL
            }
            val openIntent = Intent(context, OpenStreamActivity::class.java).apply {
                putExtra(OpenStreamActivity.EXTRA_STREAM_URL, streamUrl)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            val pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            // The widget id is the request code, so each instance keeps its own PendingIntent.
            // With FLAG_UPDATE_CURRENT the extras are rewritten on every render, which keeps the
            // URL current.
            val mainPendingIntent = PendingIntent.getActivity(
                context, appWidgetId, openIntent, pendingIntentFlags
            )

            views.setOnClickPendingIntent(R.id.widget_image, mainPendingIntent)
            views.setOnClickPendingIntent(R.id.widget_bottom_bar, mainPendingIntent)
            // Keep the badges tappable too.
            views.setOnClickPendingIntent(R.id.badge_live, mainPendingIntent)
            views.setOnClickPendingIntent(R.id.badge_offline, mainPendingIntent)

            // Wire refresh button click with manual refresh action intent
            val refreshIntent = Intent(context, CatCamWidgetProvider::class.java).apply {
                action = ACTION_MANUAL_REFRESH
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            // Offsetting by 2000, and by 5000 for the update badge below, keeps the refresh and
            // update intents apart from the open intent. For example, widget 7 uses 7, 2007 and
            // 5007.
            val refreshPendingIntent = PendingIntent.getBroadcast(
                context, appWidgetId + 2000, refreshIntent, pendingIntentFlags
            )
            views.setOnClickPendingIntent(R.id.btn_refresh, refreshPendingIntent)
            views.setOnClickPendingIntent(R.id.btn_refresh_container, refreshPendingIntent)

            // Check for cached/persisted update info
            val cached = latestUpdateInfo ?: UpdateChecker.getPersistedUpdateInfo(context)
            // The update badge shows only if an update is flagged and its version code is higher
            // than the installed one. For example, a latest code of 12 against an installed 11
            // shows it, while 12 against 12 hides it. The in-memory info takes priority over the
            // persisted copy.
            if (cached != null && cached.isUpdateAvailable && cached.latestVersionCode > UpdateChecker.getAppVersionCode(context)) {
                views.setViewVisibility(R.id.badge_update, View.VISIBLE)
                views.setTextViewText(R.id.text_update_ver, "v${cached.latestVersionName}")

                val updateIntent = Intent(context, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    putExtra("EXTRA_UPDATE_AVAILABLE", true)
                    putExtra("EXTRA_LATEST_VERSION", cached.latestVersionName)
                    putExtra("EXTRA_APK_URL", cached.apkUrl)
                    putExtra("EXTRA_RELEASE_NOTES", cached.releaseNotes)
                }
                // The update details travel as extras to MainActivity, so their keys must match
                // what that activity reads.
                val updatePendingIntent = PendingIntent.getActivity(
                    context, appWidgetId + 5000, updateIntent, pendingIntentFlags
                )
                views.setOnClickPendingIntent(R.id.badge_update, updatePendingIntent)
            } else {
                views.setViewVisibility(R.id.badge_update, View.GONE)
            }

            // A bitmap is carried inside the RemoteViews, and a large one can make the update call
            // throw.
            try {
                appWidgetManager.updateAppWidget(appWidgetId, views)
            } catch (t: Throwable) {
                Log.e(TAG, "updateAppWidget failed: ${t.message}. Retrying without bitmap...", t)
                // The retry swaps the image for the drawable resource so the views no longer hold
                // a bitmap, keeping every other setting.
                try {
                    views.setImageViewResource(R.id.widget_image, R.drawable.offline_cats)
                    appWidgetManager.updateAppWidget(appWidgetId, views)
                } catch (t2: Throwable) {
                    Log.e(TAG, "Fatal fallback updateAppWidget failed: ${t2.message}", t2)
                }
            }
        }
    }

    /**
     * This renders the cached status at once, then restarts the alarm and starts a live check that
     * will re-render the widgets when it completes.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widgets")

        // Immediate cache render for responsive UX
        val statusToRender = lastKnownStatus ?: YouTubeStreamChecker.loadSavedStatus(context) ?: StreamStatus(isLive = false)
        // Status fallback order: the in-memory status, then the status saved on disk, then a
        // default offline status. The in-memory copy is lost whenever the process dies.
        for (appWidgetId in appWidgetIds) {
            renderWidget(context, appWidgetManager, appWidgetId, statusToRender)
        }

        // Schedule the next 5-minute AlarmManager wakeup
        scheduleNextAlarm(context)

        // Launch background check
        performStreamCheck(context)
    }

    /**
     * Runs when the first instance is placed. Unlike onUpdate, it also enqueues the WorkManager
     * job and renders every placed instance, since no ids are passed in.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.d(TAG, "onEnabled: first widget added")

        // Immediate cache render for responsive UX
        val statusToRender = lastKnownStatus ?: YouTubeStreamChecker.loadSavedStatus(context) ?: StreamStatus(isLive = false)
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val componentName = ComponentName(context, CatCamWidgetProvider::class.java)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
        for (appWidgetId in appWidgetIds) {
            renderWidget(context, appWidgetManager, appWidgetId, statusToRender)
        }

        scheduleNextAlarm(context)
        scheduleWorkManagerBackup(context)
        performStreamCheck(context)
    }

    /**
     * This undoes what onEnabled set up, using the same unique work name.
     */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        Log.d(TAG, "onDisabled: last widget removed")
        cancelAlarm(context)
        WorkManager.getInstance(context).cancelUniqueWork("CatCamWidgetBackupWorker")
    }

    /**
     * super.onReceive routes the standard widget broadcasts to onUpdate, onEnabled and onDisabled.
     * The two custom actions are handled only by the branches below.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        val action = intent.action
        Log.d(TAG, "onReceive action: $action")

        if (action == ACTION_AUTO_UPDATE) {
            // Rescheduling comes before the check, so the chain continues even if the check fails
            // or times out.
            scheduleNextAlarm(context)
            performStreamCheck(context)
        } else if (action == ACTION_MANUAL_REFRESH) {
            // A failing toast is ignored so that the refresh still goes ahead.
            CatSoundPlayer.playMeow(context)
            try {
                Toast.makeText(context, "Refreshing Cat Cam feed...", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {}

            // Reset the 5-minute AlarmManager wakeup schedule
            scheduleNextAlarm(context)

            // Immediate responsive echoed visual feedback
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val componentName = ComponentName(context, CatCamWidgetProvider::class.java)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
            for (appWidgetId in appWidgetIds) {
                val views = RemoteViews(context.packageName, R.layout.widget_catcam_2x2)
                views.setTextViewText(R.id.widget_subtitle, "Refreshing feed now...")
                // The partial update changes only the subtitle and leaves the image, badges and
                // click targets as they are, until performStreamCheck renders the full views
                // again.
                appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views)
            }

            // Perform check immediately
            performStreamCheck(context)
        }
    }

    /**
     * Every caller runs inside onReceive, either directly or through super.onReceive, which
     * goAsync requires. The returned handle keeps the broadcast alive while the coroutine works
     * off the main thread.
     */
    private fun performStreamCheck(context: Context) {
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Use a 25-second timeout for quick widget refreshes
                val completed = withTimeoutOrNull(25_000L) {
                    // The stream result is rendered before the update check, so a slow or failing
                    // update check never delays the status shown.
                    val status = YouTubeStreamChecker.checkStream(context)
                    updateAllWidgetsWithStatus(context, status)

                    // Check for app update availability
                    try {
                        val updateInfo = UpdateChecker.checkForUpdates(context)
                        // A null result leaves the previous update info in place. The second
                        // render runs only when an update is flagged, so that renderWidget picks
                        // up the new latestUpdateInfo.
                        if (updateInfo != null) {
                            latestUpdateInfo = updateInfo
                            if (updateInfo.isUpdateAvailable) {
                                // Update all widgets to show the UPDATE badge / text
                                updateAllWidgetsWithStatus(context, status)
                            }
                        }
                    } catch (t: Throwable) {}
                }
                // The block ends in a try expression that yields Unit, so null here means the 25 s
                // timeout ran out. Re-rendering the cached status removes the "Refreshing feed
                // now..." subtitle.
                if (completed == null) {
                    Log.w(TAG, "performStreamCheck timed out after 25s, reverting widget status")
                    val reverted = lastKnownStatus ?: YouTubeStreamChecker.loadSavedStatus(context) ?: StreamStatus(isLive = false)
                    // Re-rendering replaces the "Refreshing feed now..." text, which would
                    // otherwise stay on screen; the status keeps the time it was checked.
                    updateAllWidgetsWithStatus(context, reverted)
                }
            } catch (t: Throwable) {
                Log.e(TAG, "performStreamCheck failed: ${t.message}", t)
                // Any other exception ends with the same fallback render, so the widget never
                // keeps showing the refreshing text.
                val reverted = lastKnownStatus ?: YouTubeStreamChecker.loadSavedStatus(context) ?: StreamStatus(isLive = false)
                updateAllWidgetsWithStatus(context, reverted)
            } finally {
                // finish must run on every path or the broadcast is never released. The finally
                // block ensures that, and an error from finish is ignored.
                try { pendingResult.finish() } catch (t2: Throwable) {}
            }
        }
    }
}
