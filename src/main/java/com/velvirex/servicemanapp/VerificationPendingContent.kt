/*
 * Shows the verification-pending screen and wires each of its six callbacks to an action built
 * from the shared nav controller.
 */
package com.velvirex.servicemanapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velvirex.servicemanapp.ui.auth.VerificationPendingScreen

internal class VerificationPendingContent(
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Every callback is created from navController each time this composes. The first three
        // come from helper functions, and the last three are constructed as VerificationPending
        // classes.
        VerificationPendingScreen(
            goToVerification = navigateToDocumentsVerificationAction(navController),
            navigateToVehicleDetails = navigateToVehicleDetailsAction(navController),
            goHome = navigateHomeAction(navController),
            onBackClick = VerificationPendingBack(navController),
            onDoneClick = VerificationPendingDone(navController),
            onCancelApplication = VerificationPendingCancel(navController),
        )
    }
}
