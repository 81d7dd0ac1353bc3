/*
 * Builds a map of device facts and sends it to the backend for one rider. The facts are su
 * binaries at three fixed paths, the emulator and debuggable flags, OS release and SDK level,
 * maker and model, and the app version name. `report` swallows every Exception from the send, so a
 * failed or rejected report never reaches its caller.
 */
package com.velvirex.servicemanapp.security

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import com.velvirex.servicemanapp.BuildConfig
import com.velvirex.servicemanapp.api.ApiClient
import com.velvirex.servicemanapp.api.await
import java.io.File

/** What the backend is told about this device's security, at login and as a heartbeat. */
object DeviceSecurityReporter {

    /**
     * Root is reported only from those three su paths, and debuggable comes from the installed
     * app's manifest flag rather than from the build type.
     */
    fun buildSecurityFields(context: Context): Map<String, Any> = mapOf(
        "is_rooted" to listOf("/system/bin/su", "/system/xbin/su", "/sbin/su").any { File(it).exists() },
        "is_emulator" to ApiClient.isEmulator(),
        "is_debuggable" to (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0),
        "os_version" to Build.VERSION.RELEASE,
        "sdk_int" to Build.VERSION.SDK_INT,
        "device_model" to "${Build.MANUFACTURER} ${Build.MODEL}",
        "app_version" to BuildConfig.VERSION_NAME,
    )

    suspend fun report(app: Application, riderId: Int) {
        try {
            ApiClient.apiService.reportDeviceSecurity(riderId, buildSecurityFields(app)).await()
        } catch (_: Exception) {
        }
    }
}
