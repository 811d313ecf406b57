/*
 * Rearms the widget's periodic refresh after the device boots or the app package is replaced. When
 * at least one widget instance exists, it schedules the next alarm and a WorkManager backup. It
 * then runs one stream check off the main thread and pushes the status to every widget.
 */
package com.privovik.catcam.receiver

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import com.privovik.catcam.network.YouTubeStreamChecker
import com.privovik.catcam.widget.CatCamWidgetProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BootReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "CatCamBootReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        Log.d(TAG, "Received boot/replacement action: $action")
        // Any other action falls through, and nothing is done.
        if (action == Intent.ACTION_BOOT_COMPLETED || action == Intent.ACTION_MY_PACKAGE_REPLACED) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val thisWidget = ComponentName(context, CatCamWidgetProvider::class.java)
            val widgetIds = appWidgetManager.getAppWidgetIds(thisWidget)
            // With no placed widgets nothing is scheduled, so an install without widgets does not
            // keep waking itself.
            if (widgetIds.isNotEmpty()) {
                Log.d(TAG, "Active widgets found (${widgetIds.size}). Rescheduling 5-minute updates.")
                // Schedule the next alarm
                CatCamWidgetProvider.scheduleNextAlarm(context)
                // Schedule the WorkManager backup
                CatCamWidgetProvider.scheduleWorkManagerBackup(context)

                // Check the stream right away and refresh the widgets
                val pendingResult = goAsync()
                // goAsync keeps the broadcast open after onReceive returns while the network check
                // runs on the IO dispatcher, so this work must still finish within the broadcast
                // time limit.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val status = YouTubeStreamChecker.checkStream(context)
                        CatCamWidgetProvider.updateAllWidgetsWithStatus(context, status)
                    } catch (e: Exception) {
                        Log.e(TAG, "Boot check failed: ${e.message}", e)
                    } finally {
                        // Finishing in finally releases the broadcast even when the check throws.
                        pendingResult.finish()
                    }
                }
            }
        }
    }
}
