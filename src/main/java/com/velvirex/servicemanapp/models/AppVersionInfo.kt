package com.velvirex.servicemanapp.models

import com.google.gson.annotations.SerializedName

/**
 * App version information used for the in-app update check.
 *
 * Fields:
 *   - versionCode (int) — latest available version code
 *   - versionName (string?) — user-facing version string
 *   - apkUrl (string?) — download location of the APK, if any
 *   - apkAvailable (bool) — whether an APK can be downloaded
 *   - forceUpdate (bool) — whether the update is mandatory
 *   - changelog (string?) — short human-readable notes
 *
 * Every property has a default so a no-arg constructor exists for
 * Gson to build instances via reflection.
 */
data class AppVersionInfo(
    @SerializedName("versionCode") val versionCode: Int = 0,
    @SerializedName("versionName") val versionName: String? = null,
    @SerializedName("apkUrl") val apkUrl: String? = null,
    @SerializedName("apkAvailable") val apkAvailable: Boolean = false,
    @SerializedName("forceUpdate") val forceUpdate: Boolean = false,
    @SerializedName("changelog") val changelog: String? = null
)
