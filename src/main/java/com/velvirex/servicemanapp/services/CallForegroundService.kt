/*
 * Shows an incoming call as a high-priority foreground notification whose full-screen intent opens
 * IncomingCallActivity, and it also starts that activity directly. Each start command copies the
 * starting intent's extras onto the activity intent. It then posts the notification on a
 * high-importance channel and returns START_NOT_STICKY, so the system does not restart a killed
 * service with no call behind it. The companion's stop ends the service from any context.
 */
package com.velvirex.servicemanapp.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.velvirex.servicemanapp.R
import com.velvirex.servicemanapp.activities.IncomingCallActivity

/** Rings for an incoming call: a foreground notification whose full-screen intent is the incoming call screen. */
class CallForegroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null starting intent is replaced by an empty one, so putExtras copies nothing.
        // NEW_TASK is needed because the activity is started from a service context rather than
        // from an activity.
        val callIntent = Intent(this, IncomingCallActivity::class.java)
            .putExtras(intent ?: Intent())
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // With request code 0 and FLAG_UPDATE_CURRENT there is one pending intent, and each new
        // call overwrites its extras instead of keeping the first caller's.
        val fullScreen = PendingIntent.getActivity(this, 0, callIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val manager = getSystemService(NotificationManager::class.java)
        // Creating a channel whose id already exists does not add a second one, so this can run on
        // every start.
        manager?.createNotificationChannel(NotificationChannel(CHANNEL, "Calls", NotificationManager.IMPORTANCE_HIGH))
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_phone_answer)
            .setContentTitle(intent?.getStringExtra("caller_name") ?: "Incoming call")
            .setContentText("Incoming call")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setFullScreenIntent(fullScreen, true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
        // with the app in front the screen opens at once; otherwise the full-screen intent opens it
        startActivity(callIntent)
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL = "incoming_calls"
        private const val NOTIFICATION_ID = 2004

        fun stop(context: Context) {
            context.stopService(Intent(context, CallForegroundService::class.java))
        }
    }
}
