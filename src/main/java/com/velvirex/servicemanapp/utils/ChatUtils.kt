package com.velvirex.servicemanapp.utils

import com.velvirex.servicemanapp.api.ApiClient

import android.media.MediaMetadataRetriever
import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Helpers for chat media and times. */
object ChatUtils {

    /** A media path as the server stores it (uploads/<folder>/<file>, or a bare file name) as a full URL. */
    @JvmStatic
    @JvmOverloads
    fun getFullMediaUrl(path: String?, folderHint: String = ""): String {
        if (path.isNullOrBlank()) return ""
        if (path.startsWith("http://") || path.startsWith("https://")) return path
        if (path.startsWith("/") && File(path).exists()) return path // a file on the phone
        val root = ApiClient.getCurrentBaseUrl().removeSuffix("/").removeSuffix("/api/v1") + "/"
        val clean = path.removePrefix("/")
        if (clean.startsWith("uploads/") || clean.startsWith("user-uploads/")) return root + clean
        val folder = folderHint.removePrefix("/").let { if (it.isEmpty() || it.endsWith("/")) it else "$it/" }
        return root + (if (folder.isEmpty() || folder.startsWith("uploads/")) folder else "uploads/$folder") + clean
    }

    /** Milliseconds of an ISO-8601 UTC time ("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", with or without millis); 0 when unreadable. */
    @JvmStatic
    fun parseIsoTimestamp(timestamp: String?): Long {
        if (timestamp.isNullOrBlank()) return 0L
        for (pattern in listOf("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss")) {
            try {
                return SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(timestamp)!!.time
            } catch (e: ParseException) {
            }
        }
        return 0L
    }

    /** "Today", "Yesterday" or the day's date, for the chat's date headers. */
    @JvmStatic
    fun formatHeaderDate(millis: Long): String {
        val day = Calendar.getInstance().apply { timeInMillis = millis }
        val today = Calendar.getInstance()
        fun sameDay(a: Calendar, b: Calendar) = a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
        if (sameDay(day, today)) return "Today"
        if (sameDay(day, today.apply { add(Calendar.DAY_OF_YEAR, -1) })) return "Yesterday"
        return SimpleDateFormat("dd MMM yyyy", Locale.US).format(Date(millis))
    }

    /** "Last seen …" from the server's last-seen time; "" when it has none. */
    @JvmStatic
    fun formatLastSeen(lastSeen: String?): String {
        val millis = parseIsoTimestamp(lastSeen)
        if (millis == 0L) return ""
        val time = SimpleDateFormat("hh:mm a", Locale.US).format(Date(millis))
        val day = formatHeaderDate(millis)
        return if (day == "Today") "Last seen today at $time" else "Last seen $day at $time"
    }

    /** Length of an audio file in milliseconds; 0 when it can't be read. */
    @JvmStatic
    fun getAudioDuration(path: String?): Long {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } catch (e: Exception) {
            0L
        } finally {
            retriever.release()
        }
    }

    /** m:ss */
    @JvmStatic
    fun formatDuration(millis: Long): String = String.format(Locale.US, "%d:%02d", millis / 60000, millis / 1000 % 60)
}
