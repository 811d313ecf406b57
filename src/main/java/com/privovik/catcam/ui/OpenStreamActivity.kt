/*
 * Plays a meow, opens a stream URL in whichever app handles ACTION_VIEW, then closes itself
 * without showing any content view. The URL comes from the EXTRA_STREAM_URL extra, or from
 * YouTubeStreamChecker.LIVE_STREAM_URL when that extra is missing.
 */
package com.privovik.catcam.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import com.privovik.catcam.network.YouTubeStreamChecker
import com.privovik.catcam.util.CatSoundPlayer

class OpenStreamActivity : Activity() {

    companion object {
        private const val TAG = "OpenStreamActivity"
        const val EXTRA_STREAM_URL = "extra_stream_url"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Play a cat meow immediately
        CatSoundPlayer.playMeow(applicationContext)

        // A null extra and an empty string both fall back to the live stream URL.
        val streamUrl = intent.getStringExtra(EXTRA_STREAM_URL)
            ?.takeIf { it.isNotEmpty() }
            ?: YouTubeStreamChecker.LIVE_STREAM_URL

        try {
            val launchIntent = Intent(Intent.ACTION_VIEW, Uri.parse(streamUrl)).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            startActivity(launchIntent)
        } catch (e: Exception) {
            // A launch failure, such as no app handling the URI, is logged and shown as a toast. A
            // toast failure is swallowed.
            Log.e(TAG, "Failed opening YouTube stream: ${e.message}", e)
            try {
                Toast.makeText(this, "Could not open YouTube link", Toast.LENGTH_SHORT).show()
            } catch (_: Exception) {}
        }

        // Runs on both success and failure, so the activity never stays open.
        finish()
    }
}
