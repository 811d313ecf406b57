/*
 * Decides whether one fixed channel is broadcasting live by downloading its live page and reading
 * the player JSON embedded in the HTML, then builds a StreamStatus with a small preview bitmap.
 * checkStream drives the work: fetchWithRedirects supplies the page, a JSON parse and several
 * regex passes over the raw HTML settle the live flag, video id, thumbnail URL and storyboard
 * data, and the image helpers turn those into a bitmap at most 640 pixels wide. When a Context is
 * given, each freshly detected status is written to SharedPreferences plus a JPEG in filesDir, and
 * the failure paths read that saved state back. The storyboard tile index last found persists in
 * object state between calls. All network I/O here is blocking HttpURLConnection work and
 * checkStream switches no dispatcher itself, so the caller must pick a background one.
 */
package com.privovik.catcam.network

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.privovik.catcam.R
import com.privovik.catcam.data.StreamStatus
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONObject

/**
 * Apart from lastKnownStoryboardM this object holds only constants; being an object, that one
 * field is shared by every caller in the process.
 */
object YouTubeStreamChecker {
    private const val TAG = "YouTubeStreamChecker"
    /**
     * The same desktop browser User-Agent is sent by all four network helpers below.
     */
    private const val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
    const val DEFAULT_CHANNEL_HANDLE = "@catcamchannel"
    const val BASE_CHANNEL_URL = "https://youtube.com/$DEFAULT_CHANNEL_HANDLE"
    /**
     * Page that checkStream fetches; fetchWithRedirects appends a _cb query parameter before
     * requesting it.
     */
    const val LIVE_STREAM_URL = "https://www.youtube.com/$DEFAULT_CHANNEL_HANDLE/live"

    /**
     * Keys of the preferences file shared by saveStatus and loadSavedStatus; thumbnailUrl is not
     * among them, so a restored status never carries one.
     */
    private const val PREFS_NAME = "CatCamPrefs"
    private const val KEY_IS_LIVE = "is_live"
    private const val KEY_VIDEO_ID = "video_id"
    private const val KEY_TITLE = "title"
    private const val KEY_LAST_UPDATE = "last_update"
    /**
     * Single JPEG in filesDir holding the last live thumbnail; saveStatus overwrites or deletes
     * it, and loadSavedStatus and getCachedThumbnailBitmap read it.
     */
    private const val CACHE_THUMB_FILENAME = "cached_live_thumb.jpg"

    private val PLAYER_RESPONSE_REGEX = Pattern.compile("var\\s+ytInitialPlayerResponse\\s*=\\s*(\\{.+?\\});(?:var|</script>)", Pattern.DOTALL)
    /**
     * Captures the 11-character id from the page's canonical watch link, used by the second
     * detection pass.
     */
    private val CANONICAL_WATCH_REGEX = Pattern.compile("<link\\s+rel=\"canonical\"\\s+href=\"https?://(?:www\\.)?youtube\\.com/watch\\?v=([a-zA-Z0-9_-]{11})\"", Pattern.CASE_INSENSITIVE)
    /**
     * Matches the first videoId key anywhere in the HTML, used only by the third and loosest
     * detection pass.
     */
    private val VIDEO_ID_REGEX = Pattern.compile("\"videoId\":\"([a-zA-Z0-9_-]{11})\"")
    /**
     * Regex fallbacks for the storyboard spec and start time when the JSON parse did not yield
     * them; each reads only the first match in the page.
     */
    private val STORYBOARD_SPEC_REGEX = Pattern.compile("\"playerLiveStoryboardSpecRenderer\"\\s*:\\s*\\{\\s*\"spec\"\\s*:\\s*\"([^\"]+)\"")
    private val START_TIMESTAMP_REGEX = Pattern.compile("\"startTimestamp\"\\s*:\\s*\"([^\"]+)\"")

    /**
     * Index of the last storyboard tile confirmed to exist; -1 until extractLiveStoryboardFrame
     * succeeds once, then reused as the starting guess whenever the broadcast start time is
     * unknown.
     */
    private var lastKnownStoryboardM = -1

    /**
     * Returns a status on every path: any exception lands in the outer catch and yields the saved
     * state or an offline status. With context null nothing is saved, no cached JPEG is read and
     * offline statuses carry no bitmap.
     */
    suspend fun checkStream(context: Context? = null): StreamStatus {
        return try {
            val (responseCode, html, finalUrl) = fetchWithRedirects(LIVE_STREAM_URL)
            Log.d(TAG, "Stream query result: code=$responseCode, finalUrl=$finalUrl, htmlBytes=${html.length}")
            
            // A failed fetch reports code -1 with an empty body, so network errors and non-200
            // answers both go to the saved-state fallback without saving anything new.
            if (responseCode != 200 || html.isEmpty()) {
                Log.w(TAG, "Non-200 or empty response: $responseCode from $finalUrl")
                return getSavedStatusOrOffline(context, "HTTP $responseCode")
            }

            var isLive = false
            var videoId: String? = null
            // Only the JSON pass sets a real title; the two regex passes keep this default.
            var title: String = "Cat Cam"
            var liveThumbUrl: String? = null
            var storyboardSpec: String? = null
            var startTimestamp: String? = null

            // The JSON object is cut from just after this exact marker up to the first "};" that
            // follows, keeping the closing brace; a page without the marker goes straight to the
            // regex passes.
            val marker = "var ytInitialPlayerResponse = "
            val startIndex = html.indexOf(marker)
            if (startIndex != -1) {
                val jsonStrStart = startIndex + marker.length
                val endIndex = html.indexOf("};", jsonStrStart)
                if (endIndex != -1) {
                    val jsonStr = html.substring(jsonStrStart, endIndex + 1)
                    try {
                        val root = JSONObject(jsonStr)
                        
                        val microRenderer = root.optJSONObject("microformat")?.optJSONObject("playerMicroformatRenderer")
                        val liveBroadcastDetails = microRenderer?.optJSONObject("liveBroadcastDetails")
                        // Live state is read from two places, isLiveNow here and
                        // videoDetails.isLive below; either one counts, but any non-empty
                        // endTimestamp vetoes both.
                        val isLiveNow = liveBroadcastDetails?.optBoolean("isLiveNow", false) ?: false
                        val hasEnded = !liveBroadcastDetails?.optString("endTimestamp").isNullOrEmpty()
                        // optString returns an empty string for a missing key, so startTimestamp
                        // may be empty; the regex fallback further down tests isNullOrEmpty for
                        // that reason.
                        startTimestamp = liveBroadcastDetails?.optString("startTimestamp")

                        if (root.has("videoDetails")) {
                            val vd = root.getJSONObject("videoDetails")
                            val vdIsLive = vd.optBoolean("isLive", false)
                            val playabilityStatus = root.optJSONObject("playabilityStatus")
                            val status = playabilityStatus?.optString("status", "") ?: ""

                            if ((vdIsLive || isLiveNow) && !hasEnded) {
                                // A playability status of LIVE_STREAM_OFFLINE or UNPLAYABLE
                                // overrides the live flags, leaving isLive false so the regex
                                // passes get their turn.
                                if (status != "LIVE_STREAM_OFFLINE" && status != "UNPLAYABLE") {
                                    isLive = true
                                    // An empty videoId becomes null, which later blocks the live
                                    // branch unless a regex pass supplies an id.
                                    videoId = vd.optString("videoId").takeIf { it.isNotEmpty() }
                                    title = vd.optString("title", "Cat Cam")
                                    
                                    // Pick the thumbnail carrying a live token, preferring the widest one
                                    val allThumbArrays = mutableListOf<JSONArray>()
                                    vd.optJSONObject("thumbnail")?.optJSONArray("thumbnails")?.let { allThumbArrays.add(it) }
                                    microRenderer?.optJSONObject("thumbnail")?.optJSONArray("thumbnails")?.let { allThumbArrays.add(it) }

                                    // Candidates from videoDetails and microformat thumbnails are
                                    // pooled. A URL containing sqp= or v= gets 10000 added to its
                                    // width, so a tokenized 336-wide image (10336) beats a plain
                                    // 1280-wide one (1280); among equal scores the first seen wins
                                    // because the test is strictly greater.
                                    var bestUrl: String? = null
                                    var bestScore = -1
                                    for (arr in allThumbArrays) {
                                        for (i in 0 until arr.length()) {
                                            val item = arr.optJSONObject(i) ?: continue
                                            val u = item.optString("url")
                                            val w = item.optInt("width", 0)
                                            if (u.isNotEmpty()) {
                                                // Undoes JSON-escaped and HTML-escaped ampersands so
                                                // the query string works as a URL; the same cleanup
                                                // is repeated for the regex-derived URLs below.
                                                val cleanUrl = u.replace("\\u0026", "&").replace("&amp;", "&")
                                                val hasLiveToken = cleanUrl.contains("sqp=") || cleanUrl.contains("v=")
                                                val score = (if (hasLiveToken) 10000 else 0) + w
                                                if (score > bestScore) {
                                                    bestScore = score
                                                    bestUrl = cleanUrl
                                                }
                                            }
                                        }
                                    }
                                    liveThumbUrl = bestUrl
                                    Log.d(TAG, "Selected real-time HD live thumbnail: $liveThumbUrl (score=$bestScore)")
                                }
                            }
                        }
                        
                        // Read whatever the live decision was, so a storyboard spec is available
                        // even when only a later regex pass marks the stream live.
                        val storyboardsObj = root.optJSONObject("storyboards")
                        storyboardSpec = storyboardsObj?.optJSONObject("playerLiveStoryboardSpecRenderer")?.optString("spec")
                    } catch (e: Exception) {
                        Log.w(TAG, "Failed parsing ytInitialPlayerResponse JSON: ${e.message}")
                    }
                }
            }

            // Second pass: accepts the canonical watch id only when a live marker string appears
            // somewhere in the page and no endTimestamp key does.
            if (!isLive) {
                val canonicalMatcher = CANONICAL_WATCH_REGEX.matcher(html)
                if (canonicalMatcher.find()) {
                    val canonicalId = canonicalMatcher.group(1)
                    val hasLiveIndicator = (html.contains("\"isLiveNow\":true") || html.contains("BADGE_STYLE_TYPE_LIVE_NOW") || html.contains("\"isLive\":true")) && 
                                          !html.contains("\"endTimestamp\":")
                    if (hasLiveIndicator) {
                        isLive = true
                        videoId = canonicalId
                    }
                }
            }

            // Third pass applies the same text test but takes the first videoId found anywhere in
            // the HTML instead of the canonical link.
            if (!isLive) {
                val livePatternIsLiveTrue = html.contains("\"isLiveNow\":true") || html.contains("BADGE_STYLE_TYPE_LIVE_NOW") || html.contains("\"isLive\":true")
                val hasEndTimestamp = html.contains("\"endTimestamp\":")
                if (livePatternIsLiveTrue && !hasEndTimestamp) {
                    val idMatcher = VIDEO_ID_REGEX.matcher(html)
                    if (idMatcher.find()) {
                        videoId = idMatcher.group(1)
                        isLive = true
                    }
                }
            }

            // Extract live thumbnail fallback URL using regex scanning if no thumbnail was found yet
            if (isLive && !videoId.isNullOrEmpty() && liveThumbUrl == null) {
                try {
                    // Any error while building or running this pattern is swallowed and leaves
                    // liveThumbUrl null, which just starts the download chain at the standard
                    // image names.
                    val thumbRegex = Pattern.compile("https://i\\.ytimg\\.com/vi/$videoId/[^\"'\\s<>]+(?:sqp=|v=)[^\"'\\s<>]+")
                    val m = thumbRegex.matcher(html)
                    if (m.find()) {
                        liveThumbUrl = m.group(0)?.replace("\\u0026", "&")?.replace("&amp;", "&")
                        Log.d(TAG, "Extracted fallback regex live thumbnail: $liveThumbUrl")
                    }
                } catch (e: Exception) {}
            }

            // Storyboard fallback for extracting start timestamp & spec if not successfully parsed
            if (storyboardSpec.isNullOrEmpty()) {
                val sbMatcher = STORYBOARD_SPEC_REGEX.matcher(html)
                if (sbMatcher.find()) {
                    // Only the JSON escape is undone here; extractLiveStoryboardFrame also
                    // replaces &amp; before splitting the spec.
                    storyboardSpec = sbMatcher.group(1)?.replace("\\u0026", "&")
                }
            }
            if (startTimestamp.isNullOrEmpty()) {
                val tsMatcher = START_TIMESTAMP_REGEX.matcher(html)
                if (tsMatcher.find()) {
                    startTimestamp = tsMatcher.group(1)
                }
            }

            Log.d(TAG, "Detection resolved: isLive=$isLive, videoId=$videoId, title=$title, spec=${!storyboardSpec.isNullOrEmpty()}, thumb=${liveThumbUrl}")

            // Live also needs a non-empty id; a page that looked live but yielded no id is
            // reported offline.
            if (isLive && !videoId.isNullOrEmpty()) {
                val streamLink = "https://www.youtube.com/watch?v=$videoId"
                var thumbBitmap: Bitmap? = null
                // Kept as the reported thumbnailUrl if every source below fails, so the status
                // still names an image even with a null bitmap.
                var bitmapUrl: String = liveThumbUrl ?: "https://i.ytimg.com/vi/$videoId/hqdefault.jpg"

                // 1. Try downloading dynamic live thumbnail (sqp= or v= links) or standard fallbacks
                val fallbackUrls = mutableListOf<String>()
                // A null or empty scraped URL is skipped, so the chain then starts at
                // maxresdefault.
                if (!liveThumbUrl.isNullOrEmpty()) {
                    fallbackUrls.add(liveThumbUrl)
                }
                fallbackUrls.add("https://i.ytimg.com/vi/$videoId/maxresdefault.jpg")
                fallbackUrls.add("https://i.ytimg.com/vi/$videoId/sddefault.jpg")
                fallbackUrls.add("https://i.ytimg.com/vi/$videoId/hqdefault.jpg")
                
                // Tried in order: scraped live thumbnail, maxresdefault, sddefault, hqdefault; the
                // first URL that downloads and decodes wins and becomes bitmapUrl.
                for (url in fallbackUrls) {
                    val candidate = downloadBitmap(url)
                    if (candidate != null) {
                        thumbBitmap = candidate
                        bitmapUrl = url
                        Log.d(TAG, "Successfully downloaded HD live thumbnail (${candidate.width}x${candidate.height}) from: $url")
                        break
                    }
                }

                // 2. Fallback to high-resolution storyboard tile crop if static thumbnail download failed
                if (thumbBitmap == null && !storyboardSpec.isNullOrEmpty()) {
                    // The storyboard frame is tried only after every still-image URL fails; on
                    // success bitmapUrl becomes a storyboard: label rather than a fetchable
                    // address.
                    try {
                        val liveFrame = extractLiveStoryboardFrame(storyboardSpec, startTimestamp)
                        if (liveFrame != null) {
                            thumbBitmap = liveFrame
                            bitmapUrl = "storyboard:$videoId"
                            Log.d(TAG, "Used fallback storyboard live frame")
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "Storyboard frame extraction fallback error: ${e.message}")
                    }
                }

                // 3. Fallback to previously cached live thumbnail if all downloads failed
                if (thumbBitmap == null && context != null) {
                    // The JPEG is replaced only when a live status has a bitmap and deleted only
                    // on an offline save, so this image may come from an earlier video.
                    thumbBitmap = getCachedThumbnailBitmap(context)
                    if (thumbBitmap != null) {
                        Log.d(TAG, "Using existing cached live thumbnail frame")
                    }
                }

                val status = StreamStatus(
                    isLive = true,
                    videoId = videoId,
                    title = title,
                    thumbnailUrl = bitmapUrl,
                    streamUrl = streamLink,
                    thumbnailBitmap = thumbBitmap,
                    lastUpdatedTime = System.currentTimeMillis()
                )
                // Saved even when the bitmap is null; the stored videoId lets loadSavedStatus
                // rebuild the watch link later.
                if (context != null) saveStatus(context, status)
                status
            } else {
                // The offline branch always uses the bundled drawable, and saving it deletes the
                // cached live JPEG.
                val offlineBmp = getOfflineCatsBitmap(context)
                val status = StreamStatus(
                    isLive = false,
                    videoId = null,
                    title = "Cat Cam (Offline)",
                    thumbnailUrl = null,
                    thumbnailBitmap = offlineBmp,
                    streamUrl = BASE_CHANNEL_URL,
                    lastUpdatedTime = System.currentTimeMillis()
                )
                if (context != null) saveStatus(context, status)
                status
            }
        } catch (e: Exception) {
            // Reached for failures outside the inner catches, such as a bad URL; the exception
            // message becomes errorMessage.
            Log.e(TAG, "Error checking stream: ${e.message}", e)
            getSavedStatusOrOffline(context, e.message)
        }
    }

    /**
     * Follows redirects by hand and returns response code, body and final URL. At most four
     * requests are made; if the fourth also redirects, the result is code -1 with the redirect
     * target as URL. A network exception also gives -1, and any other non-200 code comes back with
     * an empty body.
     */
    private fun fetchWithRedirects(initialUrl: String): Triple<Int, String, String> {
        var url = initialUrl
        // Inject cache buster query param into initial URL
        val cacheBuster = if (initialUrl.contains("?")) "&_cb=${System.currentTimeMillis()}" else "?_cb=${System.currentTimeMillis()}"
        url += cacheBuster
        var redirectCount = 0
        while (redirectCount < 4) {
            try {
                val u = URL(url)
                val conn = u.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 8000
                conn.readTimeout = 10000
                conn.useCaches = false
                conn.defaultUseCaches = false
                // Redirects are followed manually so each hop gets its own cache-buster and the
                // final URL can be reported.
                conn.instanceFollowRedirects = false
                conn.setRequestProperty("User-Agent", USER_AGENT)
                conn.setRequestProperty("Accept-Language", "en-US,en;q=0.9")
                conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                conn.setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0, must-revalidate")
                conn.setRequestProperty("Pragma", "no-cache")

                val code = conn.responseCode
                if (code in 300..399) {
                    val location = conn.getHeaderField("Location")
                    if (!location.isNullOrEmpty()) {
                        // A Location starting with / is joined to the current URL's protocol and
                        // host; any other value is used verbatim.
                        url = if (location.startsWith("/")) {
                            val base = URL(url)
                            "${base.protocol}://${base.host}$location"
                        } else {
                            location
                        }
                        // Append cache buster to redirect destination too
                        val redirectCacheBuster = if (url.contains("?")) "&_cb=${System.currentTimeMillis()}" else "?_cb=${System.currentTimeMillis()}"
                        url += redirectCacheBuster
                        redirectCount++
                        conn.disconnect()
                        continue
                    }
                }

                // A 3xx reply without a Location header also ends here, returning the redirect
                // code with an empty body.
                if (code != 200) {
                    conn.disconnect()
                    return Triple(code, "", url)
                }

                // The body is always decoded as UTF-8, whatever charset the response headers name.
                val htmlResponse = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                return Triple(code, htmlResponse, url)
            } catch (e: Exception) {
                Log.e(TAG, "Fetch failed for $url: ${e.message}")
                return Triple(-1, "", url)
            }
        }
        return Triple(-1, "", url)
    }

    /**
     * Fetches an image and returns it at most 640 pixels wide in RGB_565, or null after a non-200
     * reply, an empty body, a failed decode or any Throwable, out-of-memory included.
     */
    private fun downloadBitmap(imageUrl: String): Bitmap? {
        return try {
            // Inject cache-busting into static assets as well
            val freshUrl = if (!imageUrl.contains("_cb=")) {
                // A URL already carrying _cb= is requested unchanged.
                val separator = if (imageUrl.contains("?")) "&" else "?"
                "$imageUrl${separator}_cb=${System.currentTimeMillis()}"
            } else {
                imageUrl
            }
            val u = URL(freshUrl)
            val conn = u.openConnection() as HttpURLConnection
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.useCaches = false
            conn.defaultUseCaches = false
            conn.setRequestProperty("User-Agent", USER_AGENT)
            conn.setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0, must-revalidate")
            conn.setRequestProperty("Pragma", "no-cache")
            
            if (conn.responseCode == 200) {
                val bytes = conn.inputStream.use { it.readBytes() }
                if (bytes.isNotEmpty()) {
                    // A bounds-only decode reads the size without allocating pixels, so the real
                    // decode can halve large images up front.
                    val boundsOptions = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, boundsOptions)
                    
                    val targetWidth = 640
                    var sampleSize = 1
                    // Example: a 1920x1080 image exceeds 1280, decodes at sample size 2 to 960x540
                    // and is then scaled to 640x360; a 1280-wide image keeps sample size 1 and is
                    // scaled once.
                    if (boundsOptions.outWidth > targetWidth * 2) {
                        sampleSize = 2
                    }
                    
                    val decodeOptions = BitmapFactory.Options().apply {
                        inSampleSize = sampleSize
                        inPreferredConfig = Bitmap.Config.RGB_565
                    }
                    var bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decodeOptions)
                    if (bmp == null) {
                        // Retries with default options if the sampled RGB_565 decode returned
                        // null.
                        bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    }
                    
                    if (bmp != null) {
                        if (bmp.width > targetWidth) {
                            val scale = targetWidth.toFloat() / bmp.width
                            val targetHeight = (bmp.height * scale).toInt()
                            val scaled = Bitmap.createScaledBitmap(bmp, targetWidth, targetHeight, true)
                            // createScaledBitmap may return its input, so the source is recycled
                            // only when a new bitmap came back.
                            if (scaled != bmp) {
                                bmp.recycle()
                            }
                            bmp = scaled
                        }
                        
                        // RGB_565 uses half the memory per pixel of ARGB_8888; if the copy fails
                        // the original config is kept.
                        if (bmp.config != Bitmap.Config.RGB_565) {
                            val converted = bmp.copy(Bitmap.Config.RGB_565, false)
                            if (converted != null) {
                                bmp.recycle()
                                bmp = converted
                            }
                        }
                        return bmp
                    }
                    Log.w(TAG, "BitmapFactory.decodeByteArray failed for byte array of size ${bytes.size} from $imageUrl")
                }
            } else {
                Log.w(TAG, "Thumbnail returned HTTP ${conn.responseCode} for $imageUrl")
                // Only the non-200 path disconnects; on success the stream is closed by use.
                conn.disconnect()
            }
            null
        } catch (e: Throwable) {
            Log.e(TAG, "Failed downloading bitmap: ${e.message}")
            null
        }
    }

    /**
     * Builds a live still from the storyboard: estimates which numbered sprite sheet is newest
     * from the elapsed broadcast time, checks candidates with HEAD probes, downloads the chosen
     * sheet and crops its bottom-right cell. Updates lastKnownStoryboardM on success; returns null
     * when no sheet is found or downloaded.
     */
    private fun extractLiveStoryboardFrame(spec: String, startTimestampStr: String?): Bitmap? {
        // Spec is "urlTemplate#...#cols#rows#..." where the template holds a $M tile index
        val cleanSpec = spec.replace("\\u0026", "&").replace("&amp;", "&")
        val parts = cleanSpec.split("#")
        val urlTemplate = parts[0]
        if (!urlTemplate.contains("\$M")) {
            Log.w(TAG, "Storyboard spec does not contain \$M: $urlTemplate")
            return null
        }

        // Missing or non-numeric grid fields default to a 3x3 grid.
        val cols = parts.getOrNull(3)?.toIntOrNull() ?: 3
        val rows = parts.getOrNull(4)?.toIntOrNull() ?: 3

        var startMillis = 0L
        if (!startTimestampStr.isNullOrEmpty()) {
            startMillis = parseIsoTimestamp(startTimestampStr)
        }

        val now = System.currentTimeMillis()
        // Example: a broadcast started 3600 seconds ago gives 3600 / 45.4 = 79.3, so sheet 79 is
        // probed first. With no usable start time, or one in the future, the last confirmed index
        // or 0 is the guess.
        var estimatedM = if (startMillis > 0 && now > startMillis) {
            val elapsedSeconds = (now - startMillis).toDouble() / 1000.0
            (elapsedSeconds / 45.4).toInt()
        } else {
            if (lastKnownStoryboardM > 0) lastKnownStoryboardM else 0
        }

        if (estimatedM < 0) estimatedM = 0

        var validM = -1
        // If the guess exists, probe up to 10 further sheets and keep the highest that answers
        // 200; otherwise step back up to 15 sheets and take the first that exists.
        if (checkTileExists(urlTemplate, estimatedM)) {
            validM = estimatedM
            var nextM = estimatedM + 1
            var steps = 0
            while (steps < 10 && checkTileExists(urlTemplate, nextM)) {
                validM = nextM
                nextM++
                steps++
            }
        } else {
            var prevM = estimatedM - 1
            var steps = 0
            while (prevM >= 0 && steps < 15) {
                if (checkTileExists(urlTemplate, prevM)) {
                    validM = prevM
                    break
                }
                prevM--
                steps++
            }
        }

        // Binary search over 0..5000 for the highest existing sheet, which assumes sheets exist in
        // an unbroken run from 0; it costs at most 13 HEAD requests.
        if (validM < 0) {
            var low = 0
            var high = 5000
            var best = -1
            while (low <= high) {
                val mid = (low + high) / 2
                if (checkTileExists(urlTemplate, mid)) {
                    best = mid
                    low = mid + 1
                } else {
                    high = mid - 1
                }
            }
            if (best >= 0) validM = best
        }

        if (validM < 0) {
            Log.w(TAG, "No valid storyboard tile found for live stream")
            return null
        }

        lastKnownStoryboardM = validM
        val tileUrl = urlTemplate.replace("\$M", validM.toString())
        Log.d(TAG, "Downloading live storyboard tile M$validM: $tileUrl")

        // The full sheet stays at original size so cell coordinates match the grid; the finally
        // block recycles it after the crop.
        val fullTileBitmap = downloadRawBitmap(tileUrl) ?: return null
        return try {
            val fullWidth = fullTileBitmap.width
            val fullHeight = fullTileBitmap.height
            val tileWidth = fullWidth / cols
            val tileHeight = fullHeight / rows

            // Picks the last cell of the last row. Example: a 480x270 sheet in a 3x3 grid has
            // 160x90 cells, so the crop starts at (320, 180); scaling to 640 wide is a factor of
            // 4, giving 640x360.
            val cropX = (cols - 1) * tileWidth
            val cropY = (rows - 1) * tileHeight

            val cropped = Bitmap.createBitmap(fullTileBitmap, cropX, cropY, tileWidth, tileHeight)
            
            // Unlike downloadBitmap, the crop is always scaled to exactly 640 wide, so small cells
            // are enlarged.
            val targetWidth = 640
            val scale = targetWidth.toFloat() / cropped.width
            val targetHeight = (cropped.height.toFloat() * scale).toInt()
            val scaledBmp = Bitmap.createScaledBitmap(cropped, targetWidth, targetHeight, true)
            
            if (scaledBmp != cropped) {
                cropped.recycle()
            }
            
            if (scaledBmp.config != Bitmap.Config.RGB_565) {
                val converted = scaledBmp.copy(Bitmap.Config.RGB_565, false)
                if (converted != null) {
                    scaledBmp.recycle()
                    converted
                } else {
                    scaledBmp
                }
            } else {
                scaledBmp
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed cropping live storyboard frame: ${e.message}", e)
            null
        } finally {
            fullTileBitmap.recycle()
        }
    }

    /**
     * HEAD probe with 2.5-second timeouts; only a final status of 200 counts, and other codes or
     * any exception read as missing.
     */
    private fun checkTileExists(urlTemplate: String, mIndex: Int): Boolean {
        return try {
            val urlStr = urlTemplate.replace("\$M", mIndex.toString())
            val u = URL(urlStr)
            val conn = u.openConnection() as HttpURLConnection
            conn.requestMethod = "HEAD"
            conn.connectTimeout = 2500
            conn.readTimeout = 2500
            conn.useCaches = false
            conn.defaultUseCaches = false
            conn.setRequestProperty("User-Agent", USER_AGENT)
            val code = conn.responseCode
            conn.disconnect()
            code == 200
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Unlike downloadBitmap, keeps full resolution in ARGB_8888 and adds no cache-buster
     * parameter; returns null on non-200, an empty body or an exception.
     */
    private fun downloadRawBitmap(urlStr: String): Bitmap? {
        return try {
            val u = URL(urlStr)
            val conn = u.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 6000
            conn.readTimeout = 6000
            conn.useCaches = false
            conn.defaultUseCaches = false
            conn.setRequestProperty("User-Agent", USER_AGENT)
            conn.setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0, must-revalidate")
            conn.setRequestProperty("Pragma", "no-cache")

            if (conn.responseCode == 200) {
                val bytes = conn.inputStream.use { it.readBytes() }
                if (bytes.isNotEmpty()) {
                    val opts = BitmapFactory.Options().apply {
                        inPreferredConfig = Bitmap.Config.ARGB_8888
                    }
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
                        ?: BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                } else null
            } else null
        } catch (e: Exception) {
            Log.w(TAG, "Failed downloading raw bitmap from $urlStr: ${e.message}")
            null
        }
    }

    /**
     * Returns epoch millis, or 0 when neither parser accepts the text; extractLiveStoryboardFrame
     * treats 0 as an unknown start.
     */
    private fun parseIsoTimestamp(isoString: String): Long {
        return try {
            Instant.parse(isoString).toEpochMilli()
        } catch (e: Exception) {
            try {
                // The fallback keeps only the first 19 characters (date and time to the second)
                // and reads them as UTC, so fractional seconds and any offset are dropped.
                val cleanStr = if (isoString.length >= 19) isoString.substring(0, 19) else isoString
                val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                val date = sdf.parse(cleanStr)
                date?.time ?: 0L
            } catch (e2: Exception) {
                0L
            }
        }
    }

    /**
     * Rebuilds the last saved status, or returns null if nothing was ever saved because the stored
     * time is still 0. Live entries get the cached JPEG, which may be absent; offline entries get
     * the bundled drawable. thumbnailUrl and errorMessage are not restored.
     */
    fun loadSavedStatus(context: Context): StreamStatus? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val isLive = prefs.getBoolean(KEY_IS_LIVE, false)
        val videoId = prefs.getString(KEY_VIDEO_ID, null)
        val title = prefs.getString(KEY_TITLE, "Cat Cam") ?: "Cat Cam"
        val lastUpdate = prefs.getLong(KEY_LAST_UPDATE, 0L)

        var bmp: Bitmap? = null
        if (isLive) {
            try {
                val file = File(context.filesDir, CACHE_THUMB_FILENAME)
                if (file.exists()) bmp = BitmapFactory.decodeFile(file.absolutePath)
            } catch (e: Exception) {
                Log.w(TAG, "Could not load cached thumbnail: ${e.message}")
            }
        } else {
            bmp = getOfflineCatsBitmap(context)
        }

        return if (lastUpdate > 0) {
            StreamStatus(
                isLive = isLive,
                videoId = videoId,
                title = title,
                streamUrl = if (!videoId.isNullOrEmpty()) "https://www.youtube.com/watch?v=$videoId" else BASE_CHANNEL_URL,
                thumbnailBitmap = bmp,
                lastUpdatedTime = lastUpdate
            )
        } else null
    }

    /**
     * Decodes the bundled offline drawable through the same sample, scale and RGB_565 steps as
     * downloadBitmap; a null context or any Throwable gives null.
     */
    fun getOfflineCatsBitmap(context: Context?): Bitmap? {
        if (context == null) return null
        return try {
            val targetWidth = 640
            val boundsOptions = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // With inJustDecodeBounds set, decodeResource returns no bitmap but fills outWidth for
            // the sample-size choice.
            BitmapFactory.decodeResource(context.resources, R.drawable.offline_cats, boundsOptions)
            
            var sampleSize = 1
            if (boundsOptions.outWidth > targetWidth * 2) {
                sampleSize = 2
            }
            
            val decodeOptions = BitmapFactory.Options().apply {
                inSampleSize = sampleSize
                inPreferredConfig = Bitmap.Config.RGB_565
            }
            val resBmp = BitmapFactory.decodeResource(context.resources, R.drawable.offline_cats, decodeOptions) ?: return null
            
            var finalBmp = resBmp
            if (resBmp.width > targetWidth) {
                val scale = targetWidth.toFloat() / resBmp.width
                val targetHeight = (resBmp.height * scale).toInt()
                val scaled = Bitmap.createScaledBitmap(resBmp, targetWidth, targetHeight, true)
                if (scaled != resBmp) {
                    resBmp.recycle()
                }
                finalBmp = scaled
            }
            
            if (finalBmp.config != Bitmap.Config.RGB_565) {
                val converted = finalBmp.copy(Bitmap.Config.RGB_565, false)
                if (converted != null) {
                    finalBmp.recycle()
                    converted
                } else {
                    finalBmp
                }
            } else {
                finalBmp
            }
        } catch (e: Throwable) {
            Log.e(TAG, "Failed loading offline cats bitmap: ${e.message}", e)
            null
        }
    }

    /**
     * apply() writes the preferences asynchronously, while the JPEG below is written on the
     * calling thread at quality 85.
     */
    private fun saveStatus(context: Context, status: StreamStatus) {
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit()
                .putBoolean(KEY_IS_LIVE, status.isLive)
                .putString(KEY_VIDEO_ID, status.videoId)
                .putString(KEY_TITLE, status.title)
                .putLong(KEY_LAST_UPDATE, status.lastUpdatedTime)
                .apply()

            val file = File(context.filesDir, CACHE_THUMB_FILENAME)
            // An offline save deletes the JPEG, so a later live check can no longer fall back to
            // it until a new live bitmap is saved.
            if (status.isLive && status.thumbnailBitmap != null) {
                FileOutputStream(file).use { out ->
                    status.thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
                }
            } else if (!status.isLive && file.exists()) {
                file.delete()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to persist status: ${e.message}")
        }
    }

    /**
     * Returns the JPEG as decoded, without the 640-width or RGB_565 steps applied to fresh
     * downloads.
     */
    fun getCachedThumbnailBitmap(context: Context?): Bitmap? {
        if (context == null) return null
        return try {
            val file = File(context.filesDir, CACHE_THUMB_FILENAME)
            if (file.exists()) BitmapFactory.decodeFile(file.absolutePath) else null
        } catch (e: Exception) { null }
    }

    /**
     * Without a context or any saved state, builds an offline status stamped with the current time
     * and carrying the given error.
     */
    private fun getSavedStatusOrOffline(context: Context?, error: String?): StreamStatus {
        if (context != null) {
            val saved = loadSavedStatus(context)
            if (saved != null) {
                // The saved state is returned with the new error and the time it was saved.
                return saved.copy(errorMessage = error)
            }
        }
        return StreamStatus(
            isLive = false,
            title = "Cat Cam (Offline)",
            thumbnailBitmap = getOfflineCatsBitmap(context),
            streamUrl = BASE_CHANNEL_URL,
            lastUpdatedTime = System.currentTimeMillis(),
            errorMessage = error
        )
    }
}
