/*
 * Keeps a low-importance foreground notification up while it forwards the device's GPS fixes to
 * the server as update_location socket events. Each event carries the rider id and the
 * coordinates. On start it sends the last known fix at once and then subscribes the shared
 * listener with a 10 second minimum interval and a 10 metre minimum distance. onDestroy
 * unsubscribes that same listener instance. START_STICKY asks the system to restart the service
 * after it is killed.
 */
package com.velvirex.servicemanapp.services

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.velvirex.servicemanapp.R
import com.velvirex.servicemanapp.data.RiderAuthRepository
import com.velvirex.servicemanapp.utils.SocketManager
import org.json.JSONObject

/** While the rider is active, sends the rider's position to the server over the socket ("update_location"). */
class RiderLocationService : Service() {
    /**
     * A single listener instance is kept, so removeUpdates in onDestroy unregisters exactly what
     * was registered, and repeated starts reuse it rather than adding more.
     */
    private val listener = LocationListener { send(it) }
    /**
     * Read lazily on the first send and reused for every later update, so a rider id changed
     * afterwards is not picked up by this instance.
     */
    private val riderId by lazy { RiderAuthRepository(this).getRiderId() }

    @SuppressLint("MissingPermission")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Active status", NotificationManager.IMPORTANCE_LOW))
        // A fixed id of 1 means repeated start commands replace the same notification instead of
        // stacking new ones.
        startForeground(1, NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("You are active")
            .setContentText("Sharing your location for new requests")
            .build())
        val locations = getSystemService(LOCATION_SERVICE) as LocationManager
        try {
            // A null last-known fix sends nothing, and the server hears nothing until the listener
            // gets its first fix.
            locations.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let { send(it) }
            locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10_000L, 10f, listener)
        } catch (e: SecurityException) {
            // Without location permission the request throws, and the service stops itself instead
            // of sitting in the foreground sending nothing.
            stopSelf()
        }
        return START_STICKY
    }

    private fun send(location: Location) {
        SocketManager.getInstance().emit("update_location", JSONObject()
            .put("riderId", riderId)
            .put("lat", location.latitude)
            .put("lng", location.longitude))
    }

    override fun onDestroy() {
        (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(listener)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "rider_location"
    }
}
