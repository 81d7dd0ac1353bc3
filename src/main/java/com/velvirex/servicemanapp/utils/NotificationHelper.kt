/*
 * Posts a high-priority notification for a service request, which opens MainActivity when tapped.
 * Each call makes sure the channel exists, builds a shared PendingIntent and posts under a fresh
 * id, so separate requests stack as separate notifications.
 */
package com.velvirex.servicemanapp.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.velvirex.servicemanapp.MainActivity
import com.velvirex.servicemanapp.R

/** System notifications for new service requests; a tap opens the app. */
object NotificationHelper {
    private const val CHANNEL_ID = "service_requests"

    @JvmStatic
    fun showServiceRequestNotification(context: Context, title: String, message: String) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26. Creating one with an id that is already registered does
        // not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Service requests", NotificationManager.IMPORTANCE_HIGH)
            )
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, and the latest call replaces its extras. From API 31 on, a PendingIntent
        // must declare FLAG_IMMUTABLE or FLAG_MUTABLE.
        val open = PendingIntent.getActivity(
            context, 0,
            Intent(context, MainActivity::class.java).putExtra("skip_login", true),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(message)
            .setContentIntent(open)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        // The current time in milliseconds, cut to an Int, gives each post its own id, so a new
        // notification does not replace the last one.
        manager.notify(System.currentTimeMillis().toInt(), notification)
    }
}
