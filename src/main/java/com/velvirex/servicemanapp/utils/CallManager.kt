package com.velvirex.servicemanapp.utils

/** The one call this device is in, so that a call for another room is answered busy. */
class CallManager private constructor() {
    @Volatile
    private var activeRoomId: String? = null

    fun setActiveCall(roomId: String?) {
        activeRoomId = roomId
    }

    fun clearActiveCall() {
        activeRoomId = null
    }

    /** True while a call for a different room is active. */
    fun isBusy(roomId: String?): Boolean = activeRoomId != null && activeRoomId != roomId

    companion object {
        private val instance = CallManager()

        @JvmStatic
        fun getInstance(): CallManager = instance
    }
}
