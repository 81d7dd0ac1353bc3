/*
 * Registers the biometric-setup destination. Finishing setup and skipping it both go through
 * goAfterBiometric, which picks Home or the pending-verification screen from RiderAuthRepository.
 */
package com.velvirex.servicemanapp

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.velvirex.servicemanapp.data.RiderAuthRepository
import com.velvirex.servicemanapp.ui.auth.BiometricSetupScreen
import com.velvirex.servicemanapp.ui.navigation.Screen

fun NavGraphBuilder.biometricSetupDestination(authRepo: RiderAuthRepository, navController: NavHostController) {
    composable(route = Screen.BiometricSetup.route) {
        // Both callbacks lead to the same place. Only the repository's account state changes the
        // target.
        BiometricSetupScreen(
            onSetupComplete = {
                goAfterBiometric(authRepo, navController)
            },
            onSkip = {
                goAfterBiometric(authRepo, navController)
            }
        )
    }
}

// Leaves the biometric step for Home when the account is active, otherwise for the pending-verification screen
internal fun goAfterBiometric(authRepo: RiderAuthRepository, navController: NavHostController) {
    val route = if (authRepo.isActiveAccount) Screen.Home.route else Screen.VerificationPending.route
    navController.navigate(route) {
        // The inclusive pop removes the setup step, so Back from the next screen cannot return to
        // it.
        popUpTo(Screen.BiometricSetup.route) { inclusive = true }
    }
}
