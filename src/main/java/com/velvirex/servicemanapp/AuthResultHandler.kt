package com.velvirex.servicemanapp

import androidx.navigation.NavHostController

/** Passes the authentication result on to goAfterAuth. */
internal class AuthResultHandler(
    private val navController: NavHostController
) : (Boolean) -> Unit {
    override fun invoke(needsVerification: Boolean) =
        goAfterAuth(navController, needsVerification)
}
