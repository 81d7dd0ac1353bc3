package com.velvirex.servicemanapp.utils

import com.velvirex.servicemanapp.api.ApiClient

/** Helpers for chat media and times. */
object ChatUtils {

    /** A media path as the server stores it (uploads/<folder>/<file>, or a bare file name) as a full URL. */
    @JvmStatic
    @JvmOverloads
    fun getFullMediaUrl(path: String?, folderHint: String = ""): String {
        if (path.isNullOrBlank()) return ""
        if (path.startsWith("http://") || path.startsWith("https://")) return path
        val root = ApiClient.getCurrentBaseUrl().removeSuffix("/").removeSuffix("/api/v1") + "/"
        val clean = path.removePrefix("/")
        if (clean.startsWith("uploads/") || clean.startsWith("user-uploads/")) return root + clean
        val folder = folderHint.removePrefix("/").let { if (it.isEmpty() || it.endsWith("/")) it else "$it/" }
        return root + (if (folder.isEmpty() || folder.startsWith("uploads/")) folder else "uploads/$folder") + clean
    }
}
