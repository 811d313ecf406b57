package com.privovik.catcam.widget

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.privovik.catcam.data.StreamStatus
import com.privovik.catcam.network.UpdateChecker
import com.privovik.catcam.network.YouTubeStreamChecker

/**
 * Background worker for checking stream status
 */
class WidgetUpdateWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        return try {
            val context = applicationContext
            val streamStatus = YouTubeStreamChecker.checkStream(context)

            // Update widget UI
            CatCamWidgetProvider.updateAllWidgetsWithStatus(context, streamStatus)

            // Also check for updates
            try {
                // The update check is separate: its failure must not send a successful stream
                // refresh into the fallback branch below.
                val updateInfo = UpdateChecker.checkForUpdates(context)
                if (updateInfo != null && updateInfo.isUpdateAvailable) {
                    CatCamWidgetProvider.updateAllWidgetsWithStatus(context, streamStatus)
                }
            } catch (_: Exception) {
                // ignore update-check failures
            }

            Result.success()
        } catch (e: Exception) {
            // On error, load last known status and update widget with it (so we keep showing results)
            val saved = YouTubeStreamChecker.loadSavedStatus(applicationContext) ?: StreamStatus(isLive = false)
            CatCamWidgetProvider.updateAllWidgetsWithStatus(applicationContext, saved)
            Result.success() // return success so the worker isn't retried by WorkManager
        }
    }
}
