package com.velvirex.servicemanapp.utils

import android.content.Context
import android.os.PowerManager

/** Turns the screen off while the phone is held to the ear during a voice call. */
class ProximityManager(context: Context) {
    private val wakeLock: PowerManager.WakeLock? =
        (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .takeIf { it.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK) }
            ?.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "Velvirex:proximity")
            ?.apply { setReferenceCounted(false) }

    fun acquire() {
        wakeLock?.takeIf { !it.isHeld }?.acquire(60 * 60 * 1000L)
    }

    fun release() {
        wakeLock?.takeIf { it.isHeld }?.release()
    }
}
