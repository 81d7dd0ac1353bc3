/*
 * Builds a maps directions URL with origin and destination query parameters, which
 * appendQueryParameter percent-encodes, so a space becomes %20. FLAG_ACTIVITY_NEW_TASK lets a
 * non-activity context start it.
 */
package com.velvirex.servicemanapp.ui.home

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Hands the pickup and drop-off addresses to a maps app for directions. */
internal class OpenDirections(
    private val pickupAddress: String,
    private val context: Context,
    private val deliveryAddress: String
) : () -> Unit {
    override fun invoke() {
        val uri = Uri.parse("https://www.google.com/maps/dir/?api=1")
            .buildUpon()
            .appendQueryParameter("origin", pickupAddress)
            .appendQueryParameter("destination", deliveryAddress)
            .build()
        context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
