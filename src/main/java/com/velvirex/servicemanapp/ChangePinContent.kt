/*
 * Shows the change-PIN screen as a navigation destination and closes it through the shared nav
 * controller.
 */
package com.velvirex.servicemanapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velvirex.servicemanapp.ui.auth.ChangePinScreen

internal class ChangePinContent(
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Back and a successful change both pop this entry, which returns to whichever screen
        // opened it.
        ChangePinScreen(
            onBackClick = { navController.popBackStack() },
            onChangeSuccess = { navController.popBackStack() },
        )
    }
}
