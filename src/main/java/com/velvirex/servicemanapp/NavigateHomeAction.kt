/*
 * Returns a lambda that opens Home and drops the pending-verification entry along with everything
 * above it.
 */
package com.velvirex.servicemanapp

import androidx.navigation.NavHostController
import com.velvirex.servicemanapp.ui.navigation.Screen

fun navigateHomeAction(navController: NavHostController): () -> Unit = {
    navController.navigate(Screen.Home.route) {
        popUpTo(Screen.VerificationPending.route) { inclusive = true }
    }
}
