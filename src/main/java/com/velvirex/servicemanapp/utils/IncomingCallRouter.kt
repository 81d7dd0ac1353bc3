package com.velvirex.servicemanapp.utils

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.velvirex.servicemanapp.activities.ActiveCallActivity
import com.velvirex.servicemanapp.activities.IncomingCallActivity
import com.velvirex.servicemanapp.services.CallForegroundService
import org.json.JSONObject
import java.util.Collections

/** Turns the socket's incoming_call into the incoming call screen, once per room. */
object IncomingCallRouter {
    private val handledRooms: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())

    /** Remembers a room whose call is shown or over, so that late incoming_call frames do not ring again. */
    fun markRoomHandled(roomId: String?) {
        roomId?.let { handledRooms.add(it) }
    }

    fun register(context: Context) {
        val app = context.applicationContext
        SocketManager.getInstance().on("incoming_call") { args ->
            val data = args.firstOrNull() as? JSONObject ?: return@on
            val roomId = data.optString("roomId")
            // during a call ActiveCallActivity answers busy itself
            if (roomId.isEmpty() || ActiveCallActivity.isActive || !handledRooms.add(roomId)) return@on
            val intent = Intent(app, CallForegroundService::class.java)
                .putExtra("room_id", roomId)
                .putExtra("caller_name", data.optString("callerName", "Caller"))
                .putExtra("call_type", data.optString("type", "audio"))
                .putExtra("caller_id", data.optString("callerId"))
                .putExtra("caller_type", data.optString("callerType", "user"))
            ContextCompat.startForegroundService(app, intent)
        }
    }
}
