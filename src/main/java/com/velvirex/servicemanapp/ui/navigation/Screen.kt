/*
 * Declares each navigation route as a singleton of a sealed class, so a when over Screen can be
 * exhaustive. Otp and ProfileSetup keep placeholder patterns in route and build concrete paths by
 * URL-encoding the phone, e.g. "+91 98" becomes "%2B91+98".
 */
package com.velvirex.servicemanapp.ui.navigation

import java.net.URLEncoder

sealed class Screen(val route: String) {
    data object Welcome : Screen("welcome")
    data object Mobile : Screen("mobile")
    data object Otp : Screen("otp/{phone}/{purpose}") {
        fun create(phone: String, purpose: String): String {
            val encoded = URLEncoder.encode(phone, "UTF-8")
            // Only the phone is encoded, so purpose must not contain slashes or it would split the
            // path.
            return "otp/$encoded/$purpose"
        }
    }
    data object ProfileSetup : Screen("profile_setup/{phone}") {
        fun create(phone: String): String {
            val encoded = URLEncoder.encode(phone, "UTF-8")
            return "profile_setup/$encoded"
        }
    }
    data object VerificationPending : Screen("verification_pending")

    data object PinSetup : Screen("pin_setup")

    data object BiometricSetup : Screen("biometric_setup")

    data object Login : Screen("login")
    data object ForgotPin : Screen("forgot_pin")

    data object Home : Screen("home")
    data object ChangePin : Screen("change_pin")
}
