/*
 * Immutable snapshot of one stream check: the live flag, plus optional video, thumbnail and error
 * details, with defaults for the rest.
 */
package com.privovik.catcam.data

import android.graphics.Bitmap

/**
 * The lastUpdatedTime default is read when each instance is built, and copy() keeps the existing
 * time.
 */
data class StreamStatus(
    val isLive: Boolean,
    val videoId: String? = null,
    val title: String = "Cat Cam",
    val channelUrl: String = "https://youtube.com/@examplecatchannel",
    val streamUrl: String = "https://youtube.com/@examplecatchannel/live",
    val thumbnailUrl: String? = null,
    val thumbnailBitmap: Bitmap? = null,
    val lastUpdatedTime: Long = System.currentTimeMillis(),
    val errorMessage: String? = null
)
