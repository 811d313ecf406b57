/*
 * Shows whether the cat cam stream is live, opens it on tap, and manages app update checks and
 * downloads, notification permission and the battery-optimization exemption. onCreate sets up the
 * click listeners, applies update details from the launch intent, asks for notification
 * permission, then starts a stream check and an update check. Network work runs in lifecycleScope
 * on Dispatchers.IO and switches to Dispatchers.Main before touching views. Two fields carry state
 * between these paths: currentStatus, written after each stream check and read by the open-stream
 * taps, and availableUpdate, written by intent extras or an update check and read by the install
 * button.
 */
package com.privovik.catcam.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.privovik.catcam.R
import com.privovik.catcam.data.StreamStatus
import com.privovik.catcam.databinding.ActivityMainBinding
import com.privovik.catcam.network.UpdateChecker
import com.privovik.catcam.network.UpdateInfo
import com.privovik.catcam.network.YouTubeStreamChecker
import com.privovik.catcam.util.CatSoundPlayer
import com.privovik.catcam.widget.CatCamWidgetProvider
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any listener or helper reads it; as a lateinit, any earlier read
     * throws.
     */
    private lateinit var binding: ActivityMainBinding
    /**
     * Null until the first refreshStreamStatus completes; while null, the open-stream taps fall
     * back to LIVE_STREAM_URL.
     */
    private var currentStatus: StreamStatus? = null
    /**
     * Set when an update check reports an update or an intent carries one; while it is null,
     * tapping the install button does nothing.
     */
    private var availableUpdate: UpdateInfo? = null

    // Permission launcher for POST_NOTIFICATIONS (Android 13+)
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            // Runs with the user's answer whether the request came from onCreate or from the
            // notification button.
            Toast.makeText(this, "Update notifications enabled!", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, "Notifications disabled. You can enable them in App Settings.", Toast.LENGTH_LONG).show()
        }
        // Re-reads the permission state so the status text and button label match the answer.
        updateNotificationUi()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupListeners()
        // Runs before checkForAppUpdates, so a card shown from intent extras is hidden again if
        // that launch check later finds no update.
        handleIntentExtras(intent)
        checkAndRequestNotificationPermission()
        // Shows the state as it is now; the permission answer arrives later through the launcher
        // callback, which refreshes it again.
        updateNotificationUi()
        refreshStreamStatus()
        checkForAppUpdates() // Automatically checks on launch
    }

    override fun onResume() {
        super.onResume()
        // Catches changes the user made in system settings opened from this screen, since
        // returning here resumes the activity.
        updateNotificationUi()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Only the update extras of the new intent are applied; no stream or update check is
        // started here.
        intent?.let { handleIntentExtras(it) }
    }

    private fun handleIntentExtras(intent: Intent) {
        // Shows the update card when the intent carries update details
        if (intent.getBooleanExtra("EXTRA_UPDATE_AVAILABLE", false)) {
            // Each missing extra falls back to fixed text or a default download URL, so the
            // boolean flag alone is enough to show the card.
            val latestVersion = intent.getStringExtra("EXTRA_LATEST_VERSION") ?: "New Version"
            val apkUrl = intent.getStringExtra("EXTRA_APK_URL") ?: "https://catcam.example/catcam/catcam.apk"
            val releaseNotes = intent.getStringExtra("EXTRA_RELEASE_NOTES") ?: "Update available."

            // The two numeric arguments are passed as 0 because the intent carries no numeric
            // values.
            val info = UpdateInfo(true, 0, 0, latestVersion, apkUrl, releaseNotes)
            availableUpdate = info
            showUpdateCard(info)
        }
    }

    private fun setupListeners() {
        // Manual Refresh Stream Status
        binding.btnManualRefresh.setOnClickListener {
            CatSoundPlayer.playMeow(this)
            refreshStreamStatus()
            checkForAppUpdates()
        }

        // Open YouTube live URL
        binding.btnOpenYoutube.setOnClickListener {
            CatSoundPlayer.playMeow(this)
            // takeIf turns an empty streamUrl into null so the elvis picks LIVE_STREAM_URL; a
            // status with streamUrl "" opens LIVE_STREAM_URL.
            val url = currentStatus?.streamUrl?.takeIf { it.isNotEmpty() } ?: YouTubeStreamChecker.LIVE_STREAM_URL
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(intent)
            } catch (e: Exception) {
                // Reached when no app can handle the VIEW intent or the URL cannot be started.
                Toast.makeText(this, "Could not open YouTube link", Toast.LENGTH_SHORT).show()
            }
        }

        // Tapping the preview image also opens the stream
        binding.mainPreviewImage.setOnClickListener {
            CatSoundPlayer.playMeow(this)
            // Same URL choice as the open button above.
            val url = currentStatus?.streamUrl?.takeIf { it.isNotEmpty() } ?: YouTubeStreamChecker.LIVE_STREAM_URL
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(this, "Could not open YouTube link", Toast.LENGTH_SHORT).show()
            }
        }

        // Channel URL click
        binding.mainChannelUrl.setOnClickListener {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(YouTubeStreamChecker.BASE_CHANNEL_URL))
                startActivity(intent)
            } catch (e: Exception) { }
        }

        // Battery Optimization Exemption Request
        binding.btnBatteryOpt.setOnClickListener {
            requestBatteryOptimizationExemption()
        }

        // Notification permission / settings button tap
        binding.btnNotificationOpt.setOnClickListener {
            // Below Android 13 there is no runtime notification permission, so the button always
            // opens settings; from 13 on it asks first and opens settings only once granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    openNotificationSettings()
                }
            } else {
                openNotificationSettings()
            }
        }

        // Check for Updates manual
        binding.btnCheckUpdatesNow.setOnClickListener {
            // manual = true adds the start and result toasts; launch and the refresh button use
            // the default false.
            checkForAppUpdates(manual = true)
        }

        // Install Update button tap
        binding.btnInstallUpdate.setOnClickListener {
            availableUpdate?.let { info ->
                startUpdateDownload(info.apkUrl)
            }
        }
    }

    private fun checkAndRequestNotificationPermission() {
        // Runs on every onCreate, so each new activity instance asks again while the permission
        // stays denied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    private fun updateNotificationUi() {
        val manager = NotificationManagerCompat.from(this)
        // Reads the app-level notification switch, which applies on all versions, not just the
        // Android 13 runtime permission.
        val areEnabled = manager.areNotificationsEnabled()

        if (areEnabled) {
            binding.textNotificationStatus.text = "Notifications: Active (You will be notified when a new version is released)"
            binding.textNotificationStatus.setTextColor(ContextCompat.getColor(this, R.color.text_primary))
            binding.btnNotificationOpt.text = "Notification Settings →"
        } else {
            binding.textNotificationStatus.text = "Notifications: Disabled (Tap to enable update notifications)"
            binding.textNotificationStatus.setTextColor(Color.parseColor("#FF9500")) // Warning orange
            binding.btnNotificationOpt.text = "Enable Notifications"
        }

        // Display installed version details
        val versionName = UpdateChecker.getAppVersionName(this)
        val versionCode = UpdateChecker.getAppVersionCode(this)
        binding.textInstalledVersion.text = "Installed Version: v$versionName (Build $versionCode)"
    }

    private fun openNotificationSettings() {
        try {
            val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            startActivity(intent)
        } catch (e: Exception) {
            // Falls back to the app details page when the notification settings screen cannot be
            // started.
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.parse("package:$packageName")
            startActivity(intent)
        }
    }

    private fun checkForAppUpdates(manual: Boolean = false) {
        if (manual) {
            Toast.makeText(this, "Checking for latest updates...", Toast.LENGTH_SHORT).show()
        }

        lifecycleScope.launch(Dispatchers.IO) {
            // manual is also passed on to checkForUpdates; a null result is handled as no update.
            val updateInfo = UpdateChecker.checkForUpdates(this@MainActivity, manual)
            withContext(Dispatchers.Main) {
                if (updateInfo != null && updateInfo.isUpdateAvailable) {
                    availableUpdate = updateInfo
                    showUpdateCard(updateInfo)
                    if (manual) {
                        Toast.makeText(this@MainActivity, "Update Available: v${updateInfo.latestVersionName}", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // Hides the card even when it was shown from intent extras.
                    binding.cardUpdatePrompt.visibility = View.GONE
                    if (manual) {
                        val versionName = UpdateChecker.getAppVersionName(this@MainActivity)
                        Toast.makeText(this@MainActivity, "Cat Cam is up to date (v$versionName)", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    private fun showUpdateCard(info: UpdateInfo) {
        binding.cardUpdatePrompt.visibility = View.VISIBLE
        binding.textUpdateTitle.text = "Update Available: v${info.latestVersionName}"
        binding.textUpdateNotes.text = info.releaseNotes
        binding.btnInstallUpdate.text = "Download & Install v${info.latestVersionName}"
        // Resets the button and progress bar so a card shown again after an earlier download
        // attempt can be used.
        binding.btnInstallUpdate.isEnabled = true
        binding.progressUpdateDownload.visibility = View.GONE
    }

    private fun startUpdateDownload(apkUrl: String) {
        // Disabling the button keeps a second download from starting while this one runs.
        binding.btnInstallUpdate.isEnabled = false
        binding.btnInstallUpdate.text = "Downloading Update..."
        binding.progressUpdateDownload.visibility = View.VISIBLE
        binding.progressUpdateDownload.isIndeterminate = false
        binding.progressUpdateDownload.progress = 0

        lifecycleScope.launch(Dispatchers.IO) {
            // The callback sets the bar to each value the downloader reports.
            val success = UpdateChecker.downloadAndLaunchInstaller(this@MainActivity, apkUrl) { pct ->
                binding.progressUpdateDownload.progress = pct
            }

            withContext(Dispatchers.Main) {
                if (success) {
                    // The install button's listener always calls startUpdateDownload, so tapping
                    // "Install Update" runs the download again with availableUpdate's URL.
                    binding.btnInstallUpdate.isEnabled = true
                    binding.btnInstallUpdate.text = "Install Update"
                } else {
                    // Tapping "Retry Download" likewise restarts the download with the same URL.
                    binding.btnInstallUpdate.isEnabled = true
                    binding.btnInstallUpdate.text = "Retry Download"
                    Toast.makeText(this@MainActivity, "Could not download update file directly. Opening browser...", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun refreshStreamStatus() {
        // Disabled until the check finishes so taps cannot start overlapping checks; re-enabled in
        // the main-thread block below.
        binding.btnManualRefresh.isEnabled = false
        binding.mainVideoTitle.text = getString(R.string.status_checking)

        lifecycleScope.launch(Dispatchers.IO) {
            val status = YouTubeStreamChecker.checkStream(this@MainActivity)
            // Widgets are updated from the IO coroutine with the same status object the screen
            // shows next.
            CatCamWidgetProvider.updateAllWidgetsWithStatus(this@MainActivity, status)

            withContext(Dispatchers.Main) {
                binding.btnManualRefresh.isEnabled = true
                // Stored before updateUi so the open-stream taps use the URL from this result.
                currentStatus = status
                updateUi(status)
            }
        }
    }

    private fun updateUi(status: StreamStatus) {
        // Update time string
        val dtFormat = SimpleDateFormat("h:mm:ss a", Locale.getDefault())
        // Date takes epoch milliseconds, so lastUpdatedTime is read as such; with an English
        // locale this prints, for example, "Last checked: 3:07:09 PM".
        binding.mainLastUpdated.text = "Last checked: ${dtFormat.format(Date(status.lastUpdatedTime))}"

        if (status.isLive) {
            // Live status
            binding.mainStatusBadge.setBackgroundResource(R.drawable.bg_live_badge)
            binding.mainStatusDot.visibility = View.VISIBLE
            binding.mainStatusText.text = getString(R.string.live_badge)
            // An empty title shows the fixed stream name instead.
            binding.mainVideoTitle.text = status.title.ifEmpty { "Cat Cam Live Stream" }

            // Load thumbnail
            if (status.thumbnailBitmap != null) {
                binding.mainPreviewImage.setImageBitmap(status.thumbnailBitmap)
            } else {
                // A live status without a thumbnail still shows the bundled offline drawable.
                binding.mainPreviewImage.setImageResource(R.drawable.offline_cats)
            }
        } else {
            // Offline status
            binding.mainStatusBadge.setBackgroundResource(R.drawable.bg_offline_badge)
            binding.mainStatusDot.visibility = View.GONE
            binding.mainStatusText.text = getString(R.string.offline_badge)
            binding.mainVideoTitle.text = "Cat Cam (Currently Offline)"

            // Load offline image
            val bmp = status.thumbnailBitmap ?: YouTubeStreamChecker.getOfflineCatsBitmap(this)
            if (bmp != null) {
                binding.mainPreviewImage.setImageBitmap(bmp)
            } else {
                binding.mainPreviewImage.setImageResource(R.drawable.offline_cats)
            }
        }
    }

    private fun requestBatteryOptimizationExemption() {
        // The safe cast yields null if the service is not a PowerManager, which sends control to
        // the else branch.
        val powerManager = getSystemService(Context.POWER_SERVICE) as? PowerManager

        if (powerManager != null && !powerManager.isIgnoringBatteryOptimizations(packageName)) {
            try {
                // Asks the system for this package's exemption directly; if that screen cannot
                // start, the general battery-optimization list opens instead.
                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                intent.data = Uri.parse("package:$packageName")
                startActivity(intent)
            } catch (e: Exception) {
                val fallbackIntent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                startActivity(fallbackIntent)
            }
        } else {
            // Shown when isIgnoringBatteryOptimizations reports the package as already exempt.
            Toast.makeText(this, "Cat Cam is already exempt from battery optimization!", Toast.LENGTH_SHORT).show()
        }
    }
}
