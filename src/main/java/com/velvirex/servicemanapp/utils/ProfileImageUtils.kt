package com.velvirex.servicemanapp.utils

import android.content.Context

/** The rider's profile picture URL, as stored at login and by the profile screen. */
object ProfileImageUtils {
    @JvmStatic
    fun getProfileImageUrl(context: Context): String? =
        context.getSharedPreferences("ServiceManPrefs", Context.MODE_PRIVATE).getString("profile_image", null)
}
