/*
 * Carries an update check's result: the installed and newest version codes, name, download link
 * and notes.
 */
package com.privovik.catcam.network

data class UpdateInfo(
    val isUpdateAvailable: Boolean,
    val currentVersionCode: Int,
    val latestVersionCode: Int,
    val latestVersionName: String,
    val apkUrl: String,
    val releaseNotes: String
)
