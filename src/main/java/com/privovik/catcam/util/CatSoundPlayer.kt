/*
 * Plays one of two bundled meow clips at reduced volume without blocking the caller. playMeow
 * creates a MediaPlayer, applies sonification attributes and volume, then starts it. The player's
 * own listeners release it on completion or error, so callers keep no reference. No exception
 * escapes playMeow; failures are logged or ignored.
 */
package com.privovik.catcam.util

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.Log
import com.privovik.catcam.R

object CatSoundPlayer {

    private const val TAG = "CatSoundPlayer"

    /**
     * Applied to both left and right channels.
     */
    private const val MEOW_VOLUME = 0.5f

    private val SOUND_RESOURCES = intArrayOf(
        R.raw.cat_meow_1,
        R.raw.cat_meow_2
    )

    /**
     * Play a random cat meow sound (cat_meow_1 or cat_meow_2).
     * Uses MediaPlayer with USAGE_ASSISTANCE_SONIFICATION AudioAttributes; the player
     * releases itself when playback completes or fails.
     */
    fun playMeow(context: Context) {
        try {
            val resId = SOUND_RESOURCES.random()
            // The player outlives the caller; OpenStreamActivity finishes right after calling
            // this.
            val appContext = context.applicationContext
            val mp = MediaPlayer.create(appContext, resId)
            // A null player means the resource could not be prepared, so there is nothing to
            // release.
            if (mp == null) {
                Log.w(TAG, "MediaPlayer.create returned null for resource $resId")
                return
            }
            try {
                val attrs = AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .build()
                // A failure here is ignored, so the clip still plays with default attributes.
                mp.setAudioAttributes(attrs)
            } catch (_: Throwable) {
                // ignore
            }
            try {
                mp.setVolume(MEOW_VOLUME, MEOW_VOLUME)
            } catch (t: Throwable) {
                Log.w(TAG, "Could not set player volume: ${t.message}")
            }
            mp.setOnCompletionListener {
                try {
                    it.stop()
                    it.release()
                } catch (_: Throwable) {}
            }
            mp.setOnErrorListener { m, what, extra ->
                try { m.release() } catch (_: Throwable) {}
                // Returning true marks the error as handled, so the completion listener is not
                // also invoked to release the player a second time.
                true
            }
            mp.start()
            Log.d(TAG, "Playing meow sound (resId=$resId)")
        } catch (t: Throwable) {
            Log.e(TAG, "Failed playing meow sound: ${t.message}", t)
        }
    }
}
