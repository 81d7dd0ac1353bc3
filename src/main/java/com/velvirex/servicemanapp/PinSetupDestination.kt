/*
 * Registers the PIN-setup destination. Finishing moves on to biometric setup, while Back simply
 * pops.
 */
package com.velvirex.servicemanapp

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.velvirex.servicemanapp.ui.auth.PinSetupScreen
import com.velvirex.servicemanapp.ui.navigation.Screen

fun NavGraphBuilder.pinSetupDestination(navController: NavHostController) {
    composable(route = Screen.PinSetup.route) {
        PinSetupScreen(
            onPinSetupComplete = {
                navController.navigate(Screen.BiometricSetup.route) {
                    // The inclusive pop removes PIN setup, so Back from biometric setup cannot
                    // reopen it.
                    popUpTo(Screen.PinSetup.route) { inclusive = true }
                }
            },
            onNavigateBack = { navController.popBackStack() }
        )
    }
}
