/*
 * Runs YouTubeStreamChecker.checkStream against the pages and pictures that each test sets up
 * through youtube(...), and checks both the StreamStatus it returns and the status it saves. Tests
 * run under Robolectric on the app object from StandInTest. Within one test, order matters: the
 * saved status and cached thumbnail left by an earlier check are what a later check falls back to
 * or overwrites.
 */
package com.privovik.catcam

import com.privovik.catcam.data.StreamStatus
import com.privovik.catcam.network.YouTubeStreamChecker
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class YouTubeStreamCheckerTest : StandInTest() {
    /**
     * The baseline is a live channel. Each test's own pairs are passed after these, so a test only
     * adds or repeats the keys it varies.
     */
    private val live = arrayOf<Pair<String, Any>>("live" to true, "videoId" to "abcdefghijk", "title" to "Kittens at play")

    /**
     * Sets the served channel first, then blocks on the suspending check, so each call sees only
     * the input given here.
     */
    private fun check(vararg input: Pair<String, Any>): StreamStatus {
        youtube(*live, *input)
        return runBlocking { YouTubeStreamChecker.checkStream(app) }
    }

    @Test
    fun liveJsonPrefersTokenThumbnailAndSavedStatusFollowsEachCheck() {
        assertNull(YouTubeStreamChecker.loadSavedStatus(app))
        val status = check()
        assertTrue(status.isLive)
        assertEquals("abcdefghijk", status.videoId)
        assertEquals("Kittens at play", status.title)
        assertEquals("https://www.youtube.com/watch?v=abcdefghijk", status.streamUrl)
        assertEquals("https://i.ytimg.com/vi/abcdefghijk/hqdefault_live.jpg?sqp=-oaymwEj&rs=AOn4CL", status.thumbnailUrl)
        // The pixel comparison shows that the bitmap was actually decoded from the token URL
        // above, not only that the URL was chosen.
        assertTrue(near(LIVE_THUMBNAIL, status.thumbnailBitmap!!.centre()))
        val saved = YouTubeStreamChecker.loadSavedStatus(app)!!
        // Matching lastUpdatedTime shows that the saved status is the one just returned, not a
        // separately built copy.
        assertEquals(listOf(true, "abcdefghijk", "Kittens at play", status.streamUrl, status.lastUpdatedTime),
            listOf(saved.isLive, saved.videoId, saved.title, saved.streamUrl, saved.lastUpdatedTime))
        assertTrue(near(LIVE_THUMBNAIL, saved.thumbnailBitmap!!.centre()))

        // With no pairs the channel is not live, so this check replaces the saved live status.
        youtube()
        val offline = runBlocking { YouTubeStreamChecker.checkStream(app) }
        assertEquals(listOf(false, "Cat Cam (Offline)", YouTubeStreamChecker.BASE_CHANNEL_URL), listOf(offline.isLive, offline.title, offline.streamUrl))
        val savedOffline = YouTubeStreamChecker.loadSavedStatus(app)!!
        assertEquals(listOf(false, YouTubeStreamChecker.BASE_CHANNEL_URL), listOf(savedOffline.isLive, savedOffline.streamUrl))
        // Going offline stores the OFFLINE_CATS picture in the saved status and clears the cached
        // live thumbnail.
        assertTrue(near(OFFLINE_CATS, savedOffline.thumbnailBitmap!!.centre()))
        assertNull(YouTubeStreamChecker.getCachedThumbnailBitmap(app))
    }

    @Test
    fun endTimestampVetoesAndPlayabilityStatusRejectsThePlayerResponse() {
        assertFalse(check("ended" to true).isLive)
        for (playability in listOf("LIVE_STREAM_OFFLINE", "UNPLAYABLE")) {
            // The player response is rejected; the page's live marker still makes the canonical
            // fallback report the video, without the response's title.
            val status = check("status" to playability)
            // The playability value is the assertion message, so a failure names the status that
            // broke it.
            assertEquals(playability, "Cat Cam", status.title)
        }
    }

    @Test
    fun unreadablePlayerResponseFallsBackToCanonicalLinkThenFirstVideoId() {
        for (canonical in listOf(true, false)) {
            // The braces in the title make the embedded player response unreadable to the checker,
            // as the fallback title "Cat Cam" shows. With canonical false, the id can only come
            // from the first videoId in the page.
            val status = check("title" to "Cats };{ broken", "canonical" to canonical)
            assertTrue(status.isLive)
            assertEquals("abcdefghijk", status.videoId)
            assertEquals("Cat Cam", status.title)
            assertEquals("https://i.ytimg.com/vi/abcdefghijk/hqdefault_live.jpg?sqp=-oaymwEj&rs=AOn4CL", status.thumbnailUrl)
        }
        // An endTimestamp still marks the stream as not live even when the player response could
        // not be read.
        assertFalse(check("title" to "Cats };{ broken", "ended" to true).isLive)
    }

    @Test
    fun thumbnailFallsBackFromMaxresToSdToHq() {
        // Each case is the list of pictures that exist, paired with the expected file name, colour
        // and height. No list includes "live", so the token URL always fails. Maxres 720 comes
        // back as 360, while sd 480 and hq 360 keep their heights.
        for ((images, expected) in listOf("maxres,sd,hq" to Triple("maxresdefault", MAXRES, 360), "sd,hq" to Triple("sddefault", SD, 480),
                "hq" to Triple("hqdefault", HQ, 360))) {
            val status = check("images" to images)
            assertEquals("https://i.ytimg.com/vi/abcdefghijk/${expected.first}.jpg", status.thumbnailUrl)
            assertEquals(expected.third, status.thumbnailBitmap!!.height)
            assertTrue(images, near(expected.second, status.thumbnailBitmap!!.centre()))
        }
    }

    @Test
    fun storyboardFrameIsLastCellOfNewestTileScaledTo640() {
        // 615 s in: the stand-in has tiles 0 to 20; the estimate from the start time is tile 13.
        val status = check("images" to "storyboard", "start" to Instant.now().minusSeconds(615))
        assertEquals("storyboard:abcdefghijk", status.thumbnailUrl)
        // A 160x90 storyboard cell scaled by 4 gives 640x360.
        assertEquals(listOf(640, 360), listOf(status.thumbnailBitmap!!.width, status.thumbnailBitmap!!.height))
        // 0xC8C864 is (200, 200, 100), the last cell of tile 20 (20 * 10 % 250 = 200). So the
        // frame comes from the newest tile, past the estimate of 13.
        assertTrue(Integer.toHexString(status.thumbnailBitmap!!.centre()), near(0xC8C864, status.thumbnailBitmap!!.centre()))
    }

    @Test
    fun cachedThumbnailWhenNoPictureCanBeHad() {
        // This first check is needed: it caches the live thumbnail that the next check falls back
        // to.
        check()
        // "none" removes every picture, including the storyboard, so only the cache is left.
        val status = check("images" to "none")
        assertTrue(status.isLive)
        assertTrue(near(LIVE_THUMBNAIL, status.thumbnailBitmap!!.centre()))
    }

    @Test
    fun failedFetchesReturnSavedStatusOrOfflineAndRedirectsAreFollowed() {
        // No status has been saved yet, so the failed fetch yields an offline status that carries
        // the HTTP code.
        val offline = check("http" to 500)
        assertEquals(listOf(false, "Cat Cam (Offline)", "HTTP 500"), listOf(offline.isLive, offline.title, offline.errorMessage))
        assertEquals(YouTubeStreamChecker.BASE_CHANNEL_URL, offline.streamUrl)

        assertTrue(check("redirects" to 3).isLive)
        // Three redirects are followed but four are not. The failure (-1) returns the status saved
        // by the previous check, so "Not reached" is never read.
        val saved = check("redirects" to 4, "title" to "Not reached")
        assertEquals(listOf(true, "Kittens at play", "HTTP -1"), listOf(saved.isLive, saved.title, saved.errorMessage))
    }
}
