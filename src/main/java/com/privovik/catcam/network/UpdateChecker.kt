/*
 * Checks a remote JSON version manifest for a newer build, caches the result in SharedPreferences,
 * alerts the user with a system notification, and downloads an APK and hands it to the package
 * installer. checkForUpdates drives the check. It fetches the manifest, builds an UpdateInfo,
 * persists it through savePersistedUpdateInfo and, when the remote code is higher, passes it to
 * maybeNotifyUser, which throttles calls to showNotification. One preferences file holds both the
 * cached result and the throttle state, so getPersistedUpdateInfo can answer the UI without
 * network. downloadAndLaunchInstaller is a separate step: it fetches the APK into the cache
 * directory, calls launchInstaller on the main thread, and opens the URL in a viewer app when the
 * download fails.
 */
package com.privovik.catcam.network

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import com.privovik.catcam.R
import com.privovik.catcam.ui.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object UpdateChecker {
    private const val TAG = "UpdateChecker"
    private const val PREFS_NAME = "CatCamUpdatePrefs"
    /**
     * Holds the time the last update notification was posted. maybeNotifyUser writes it together
     * with the last notified version.
     */
    private const val KEY_LAST_NOTIFIED_TIME = "last_check_time"
    private const val KEY_LAST_NOTIFIED_VERSION = "last_notified_version"
    
    // Persisted update information cache keys
    private const val KEY_CACHED_UPDATE_AVAILABLE = "cached_update_available"
    /**
     * Read back by getPersistedUpdateInfo, where a missing version name means nothing has been
     * cached yet.
     */
    private const val KEY_CACHED_LATEST_VERSION_CODE = "cached_latest_version_code"
    private const val KEY_CACHED_LATEST_VERSION_NAME = "cached_latest_version_name"
    private const val KEY_CACHED_APK_URL = "cached_apk_url"
    private const val KEY_CACHED_RELEASE_NOTES = "cached_release_notes"

    private const val NOTIFICATION_CHANNEL_ID = "catcam_updates_channel"
    /**
     * A fixed ID means each new update notification replaces the previous one instead of stacking.
     */
    private const val NOTIFICATION_ID = 9001

    const val VERSION_CHECK_URL = "https://updates.example/catcam/version.json"
    const val DEFAULT_APK_URL = "https://updates.example/catcam/catcam.apk"

    /**
     * Checks for version updates. Performs network call on background coroutine.
     * Updates SharedPreferences and posts system notifications if newer version is found.
     */
    suspend fun checkForUpdates(context: Context, forceNotify: Boolean = false): UpdateInfo? = withContext(Dispatchers.IO) {
        // Endpoints are tried in order. The first one that answers HTTP 200 with parseable JSON
        // decides the result, and later ones are not contacted.
        val candidates = listOf(
            VERSION_CHECK_URL,
            "https://10.0.0.1/catcam/version.json"
        )
        
        for (urlStr in candidates) {
            try {
                val url = URL(urlStr)
                val conn = url.openConnection() as HttpURLConnection
                // These timeouts bound the wait for connecting and for each read, so an
                // unreachable endpoint costs a few seconds before the loop moves on.
                conn.connectTimeout = 4000
                conn.readTimeout = 4000
                conn.setRequestProperty("User-Agent", "CatCamApp/Android")

                // A non-200 response is not treated as an error; the loop just continues to the
                // next candidate.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val jsonStr = conn.inputStream.bufferedReader().use { it.readText() }
                    val json = JSONObject(jsonStr)

                    // Missing fields fall back to defaults. A missing versionCode gives 0, which
                    // is not greater than any positive installed code, so such a manifest reports
                    // no update.
                    val latestVersionCode = json.optInt("versionCode", 0)
                    val latestVersionName = json.optString("versionName", "")
                    val apkUrl = json.optString("apkUrl", DEFAULT_APK_URL)
                    val releaseNotes = json.optString("releaseNotes", "Bug fixes and improvements")

                    val currentVersionCode = getAppVersionCode(context)
                    // For example, installed 41 and manifest 42 gives true; manifest 42 and
                    // installed 42 gives false.
                    val isAvailable = latestVersionCode > currentVersionCode

                    Log.d(TAG, "Update check ($urlStr): current=$currentVersionCode, latest=$latestVersionCode, available=$isAvailable")

                    val updateInfo = UpdateInfo(
                        isUpdateAvailable = isAvailable,
                        currentVersionCode = currentVersionCode,
                        latestVersionCode = latestVersionCode,
                        latestVersionName = latestVersionName,
                        apkUrl = apkUrl,
                        releaseNotes = releaseNotes
                    )

                    // Persist update status
                    savePersistedUpdateInfo(context, updateInfo)

                    // The result was persisted above even when no update exists, so a stale cached
                    // "available" flag is overwritten.
                    if (isAvailable) {
                        maybeNotifyUser(context, updateInfo, forceNotify)
                    }

                    return@withContext updateInfo
                }
            } catch (e: Exception) {
                // A failure of any kind, including a bad URL, an I/O error, a timeout or malformed
                // JSON, is only logged before the next candidate is tried.
                Log.w(TAG, "Update check failed for $urlStr: ${e.message}")
            }
        }
        
        // Reached only when every candidate failed or returned non-200. Callers can then fall back
        // to getPersistedUpdateInfo.
        return@withContext null
    }


    /**
     * Persist the update check results for UI visibility.
     */
    fun savePersistedUpdateInfo(context: Context, info: UpdateInfo) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // apply() updates the in-memory preferences at once and writes to disk later, so an
        // immediate getPersistedUpdateInfo in the same process sees the new values.
        prefs.edit()
            .putBoolean(KEY_CACHED_UPDATE_AVAILABLE, info.isUpdateAvailable)
            .putInt(KEY_CACHED_LATEST_VERSION_CODE, info.latestVersionCode)
            .putString(KEY_CACHED_LATEST_VERSION_NAME, info.latestVersionName)
            .putString(KEY_CACHED_APK_URL, info.apkUrl)
            .putString(KEY_CACHED_RELEASE_NOTES, info.releaseNotes)
            .apply()
    }

    /**
     * Retrieve cached update status instantly for UI visibility.
     */
    fun getPersistedUpdateInfo(context: Context): UpdateInfo? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val isAvailable = prefs.getBoolean(KEY_CACHED_UPDATE_AVAILABLE, false)
        val latestCode = prefs.getInt(KEY_CACHED_LATEST_VERSION_CODE, 0)
        // The version name serves as the cache marker: if it was never saved, the method returns
        // null. An empty name saved from the manifest still counts as cached.
        val latestName = prefs.getString(KEY_CACHED_LATEST_VERSION_NAME, null) ?: return null
        val apkUrl = prefs.getString(KEY_CACHED_APK_URL, DEFAULT_APK_URL) ?: DEFAULT_APK_URL
        val releaseNotes = prefs.getString(KEY_CACHED_RELEASE_NOTES, "") ?: ""
        val currentCode = getAppVersionCode(context)
        
        // Availability is rechecked against the installed build. If the cache says 42 is available
        // and 42 has since been installed, this yields false.
        return UpdateInfo(
            isUpdateAvailable = isAvailable && latestCode > currentCode,
            currentVersionCode = currentCode,
            latestVersionCode = latestCode,
            latestVersionName = latestName,
            apkUrl = apkUrl,
            releaseNotes = releaseNotes
        )
    }

    fun getAppVersionCode(context: Context): Int {
        return try {
            val pInfo: PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                // Keeps only the low 32 bits of the long version code. For example,
                // 0x0000000200000005 becomes 5.
                pInfo.longVersionCode.and(0xFFFFFFFFL).toInt()
            } else {
                @Suppress("DEPRECATION")
                pInfo.versionCode
            }
        } catch (e: Exception) {
            // If the package lookup fails, 1 is used as the installed code.
            1
        }
    }

    fun getAppVersionName(context: Context): String {
        return try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            pInfo.versionName ?: "1.0.0"
        } catch (e: Exception) {
            "1.0.0"
        }
    }

    fun maybeNotifyUser(context: Context, info: UpdateInfo, force: Boolean = false) {
        // Callers may pass any UpdateInfo, so a no-update result is filtered here as well.
        if (!info.isUpdateAvailable) return

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val lastNotifiedVersion = prefs.getInt(KEY_LAST_NOTIFIED_VERSION, 0)
        val lastNotifiedTime = prefs.getLong(KEY_LAST_NOTIFIED_TIME, 0)
        val now = System.currentTimeMillis()

        // We can notify if:
        // 1. Force flag is set
        // 2. It's a new version
        // 3. Or it's been more than 4 hours since our last update alert
        val timeSinceLastNotification = now - lastNotifiedTime
        // 4 × 60 × 60 × 1000 = 14,400,000 ms.
        val fourHoursMs = 4 * 60 * 60 * 1000L

        // Example: last notified version 42, latest 42, last alert 3 hours ago, force false. No
        // condition holds, so nothing is posted. At 5 hours the third condition fires and the same
        // version is announced again.
        val shouldNotify = force || 
                           (info.latestVersionCode > lastNotifiedVersion) || 
                           (timeSinceLastNotification > fourHoursMs)

        if (shouldNotify) {
            showNotification(context, info)
            
            // showNotification catches its own posting errors, so these values are recorded
            // whenever shouldNotify holds.
            prefs.edit()
                .putInt(KEY_LAST_NOTIFIED_VERSION, info.latestVersionCode)
                .putLong(KEY_LAST_NOTIFIED_TIME, now)
                .apply()
        }
    }

    fun showNotification(context: Context, info: UpdateInfo) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            "Cat Cam Updates",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Notifies when a new version of the Cat Cam app and widget is available"
            enableLights(true)
            enableVibration(true)
        }
        // Creating a channel whose ID already exists does not add a second channel, so this runs
        // on every call.
        notificationManager.createNotificationChannel(channel)

        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TOP
            // brings an existing MainActivity forward instead of stacking another one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("EXTRA_UPDATE_AVAILABLE", true)
            putExtra("EXTRA_LATEST_VERSION", info.latestVersionName)
            putExtra("EXTRA_APK_URL", info.apkUrl)
            putExtra("EXTRA_RELEASE_NOTES", info.releaseNotes)
        }

        // With a fixed request code, FLAG_UPDATE_CURRENT replaces the extras of an earlier
        // PendingIntent, so a tap always carries the newest version info.
        val pendingIntent = PendingIntent.getActivity(
            context,
            777,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Tapping the body and pressing the "Install Update" action fire the same PendingIntent,
        // which opens MainActivity with the update extras.
        val builder = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_download)
            .setContentTitle("Cat Cam Update Available: v${info.latestVersionName}")
            .setContentText("A new version is available for download.")
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText("Version ${info.latestVersionName} is available for download.\n\nChanges: ${info.releaseNotes}")
            )
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .addAction(R.drawable.ic_download, "Install Update", pendingIntent)

        // A failure to post is logged and swallowed, so callers never see it.
        try {
            notificationManager.notify(NOTIFICATION_ID, builder.build())
            Log.d(TAG, "Successfully posted update notification for v${info.latestVersionName}")
        } catch (t: Throwable) {
            Log.w(TAG, "Could not post update notification: ${t.message}")
        }
    }

    /**
     * Downloads the APK in the background and launches the system's package installer.
     */
    suspend fun downloadAndLaunchInstaller(
        context: Context,
        apkUrl: String,
        onProgress: ((Int) -> Unit)? = null
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            // A fixed name in the cache directory means each download replaces the previous APK.
            val destFile = File(context.cacheDir, "catcam_update.apk")
            if (destFile.exists()) {
                destFile.delete()
            }

            val url = URL(apkUrl)
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.setRequestProperty("User-Agent", "CatCamApp/Android")

            // Throwing here sends control to the catch below, which opens apkUrl in a viewer app
            // and returns false.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "Download failed with HTTP ${conn.responseCode}")
                throw IOException("HTTP ${conn.responseCode}") // handled below: the browser fallback
            }

            // This is -1 when the server sends no length, and then no progress is reported.
            val lengthOfFile = conn.contentLength
            conn.inputStream.use { input ->
                FileOutputStream(destFile).use { output ->
                    val data = ByteArray(8192)
                    var totalBytesRead = 0L
                    var bytesRead: Int

                    while (input.read(data).also { bytesRead = it } != -1) {
                        totalBytesRead += bytesRead
                        if (lengthOfFile > 0 && onProgress != null) {
                            // For example, 500,000 of 2,000,000 bytes read gives 25.
                            val progress = (totalBytesRead * 100 / lengthOfFile).toInt()
                            // The callback is run on the main thread once per chunk of up to 8192
                            // bytes, so UI code can use it directly.
                            withContext(Dispatchers.Main) {
                                onProgress(progress)
                            }
                        }
                        output.write(data, 0, bytesRead)
                    }

                    output.flush()
                }
            }

            // Launch package manager install intent on UI thread
            withContext(Dispatchers.Main) {
                // The file is complete and closed at this point, because both use blocks have
                // finished.
                launchInstaller(context, destFile)
            }
            // True means an install intent was started. launchInstaller handles its own first
            // failure, but an exception from its fallback reaches the catch below.
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error downloading update: ${e.message}", e)
            
            // Fallback: if download fails, launch standard web browser intent
            withContext(Dispatchers.Main) {
                try {
                    // The same apkUrl is handed to whatever app handles it. Any error here is
                    // ignored, and the method returns false either way.
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    context.startActivity(browserIntent)
                } catch (ex: Exception) {
                    // Ignore
                }
            }
            false
        }
    }

    fun launchInstaller(context: Context, apkFile: File) {
        try {
            // The authority must match a FileProvider declared for this package. getUriForFile
            // throws IllegalArgumentException if the file is not under one of that provider's
            // configured paths.
            val apkUri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                apkFile
            )
            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI, and NEW_TASK allows
                // starting from a non-activity context.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            context.startActivity(installIntent)
        } catch (e: Exception) {
            Log.e(TAG, "FileProvider installation launch failed: ${e.message}")
            // Try open browser install path if provider fails
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(DEFAULT_APK_URL)).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            // This call is not guarded, so an exception from it propagates to the caller.
            context.startActivity(intent)
        }
    }
}
