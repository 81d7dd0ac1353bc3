/*
 * Turns raw order fields into display strings for the home screen's order views: service type,
 * pickup and delivery times, the update timestamp and the price. Each function is stateless and
 * independent of the others. Null or blank input returns a fixed placeholder instead of throwing.
 */
package com.velvirex.servicemanapp.ui.home.components

import java.text.SimpleDateFormat
import java.util.Locale

/** Format service type for display (e.g. "technician" -> "Technician"). */
internal fun formatServiceType(raw: String?): String {
    val s = raw?.trim().orEmpty()
    if (s.isEmpty()) return "Service"
    // Branches are checked from top to bottom and the first substring match wins, so "ride_shop"
    // gives "Ride". "tech" must match exactly, while anything containing "technician" also
    // matches.
    return when {
        s.contains("laundry", ignoreCase = true) -> "Laundry"
        s.contains("courier", ignoreCase = true) -> "Courier"
        s.contains("ride", ignoreCase = true) || s.contains("trip", ignoreCase = true) -> "Ride"
        s.contains("shop", ignoreCase = true) || s.contains("marketplace", ignoreCase = true) -> "Shop Pickup"
        s.contains("water", ignoreCase = true) -> "Water Delivery"
        s.contains("technician", ignoreCase = true) || s.equals("tech", ignoreCase = true) -> "Technician"
        s.contains("clean", ignoreCase = true) -> "Cleaning"
        s.contains("booking", ignoreCase = true) -> "Booking"
        s.contains("branding", ignoreCase = true) -> "Branding"
        s.contains("medicine", ignoreCase = true) || s.contains("medical", ignoreCase = true) -> "Medicine"
        s.contains("parcel", ignoreCase = true) -> "Parcel Package"
        else -> s.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
    }
}

/** Format arrive time: "Arrive 5:00 PM To 6:00 PM" or fallback "Arrive 5:00 PM" */
internal fun formatArriveTime(pickupTime: String?, deliveryTime: String?): String {
    val pick = pickupTime?.trim().orEmpty()
    val del = deliveryTime?.trim().orEmpty()
    // With only a delivery time, that time is still shown after "Arrive".
    return when {
        pick.isNotEmpty() && del.isNotEmpty() -> "Arrive $pick To $del"
        pick.isNotEmpty() -> "Arrive $pick"
        del.isNotEmpty() -> "Arrive $del"
        else -> "Time not specified"
    }
}

/** Format time slot for display. */
internal fun formatTimeSlot(pickupTime: String?, deliveryTime: String?, duration: String?): String {
    val pick = pickupTime?.trim().orEmpty()
    val del = deliveryTime?.trim().orEmpty()
    val dur = duration?.trim().orEmpty()
    // Unlike formatArriveTime, a delivery time without a pickup time is ignored and the result is
    // "Time TBD". A duration is added after a middle dot, e.g. "5 PM to 6 PM · 1h".
    val timePart = when {
        pick.isNotEmpty() && del.isNotEmpty() -> "$pick to $del"
        pick.isNotEmpty() -> pick
        else -> "Time TBD"
    }
    return if (dur.isNotEmpty()) "$timePart · $dur" else timePart
}

/** Format updatedAt for order date row. */
internal fun formatOrderDate(updatedAt: String?): String {
    if (updatedAt.isNullOrBlank()) return "—"
    return try {
        // New formatters are made on each call, so no SimpleDateFormat instance is shared between
        // calls or threads.
        val input = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        val output = SimpleDateFormat("MMM d, yyyy", Locale.US)
        // Only the first 19 characters are parsed, so fractional seconds or a zone suffix cannot
        // break the pattern. If parsing fails, the first 10 characters, the date part, are shown
        // instead.
        input.parse(updatedAt.take(19))?.let { output.format(it) } ?: updatedAt.take(10)
    } catch (e: Exception) {
        updatedAt.take(10)
    }
}

internal fun formatPrice(price: Double): String {
    // Whole amounts drop their decimals, so 250.0 becomes "৳ 250". Other amounts keep two places,
    // so 99.5 becomes "৳ 99.50".
    return if (price % 1.0 == 0.0) "৳ ${price.toInt()}" else "৳ %.2f".format(price)
}
