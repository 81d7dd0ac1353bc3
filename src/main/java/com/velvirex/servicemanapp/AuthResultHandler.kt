package com.velvirex.servicemanapp

import androidx.navigation.NavHostController
import com.velvirex.servicemanapp.ui.navigation.Screen

/** Passes the authentication result on to goAfterAuth. */
internal class AuthResultHandler(
    private val navController: NavHostController
) : (Boolean) -> Unit {
    override fun invoke(needsVerification: Boolean) =
        goAfterAuth(navController, needsVerification)
}

// Leaves the login for Home when the account is active, otherwise for the pending-verification screen
internal fun goAfterAuth(navController: NavHostController, needsVerification: Boolean) {
    navController.navigate(if (needsVerification) Screen.VerificationPending.route else Screen.Home.route) {
        // Removes Login and everything above it, so Back from Home or VerificationPending cannot
        // return to the login screen.
        popUpTo(Screen.Login.route) { inclusive = true }
    }
}
