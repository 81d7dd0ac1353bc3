package com.velvirex.servicemanapp.utils

/** Follows the loudness of the ringtone or ringback for the pulse animation; the call screens only stop it. */
class AudioVisualizerHelper {
    fun stopMonitoring() {
    }
}
