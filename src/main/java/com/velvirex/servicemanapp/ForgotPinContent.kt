/*
 * Shows the forgot-PIN screen as a navigation destination. Back pops this entry, and a successful
 * reset moves on to the login route.
 */
package com.velvirex.servicemanapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velvirex.servicemanapp.ui.auth.ForgotPinScreen
import com.velvirex.servicemanapp.ui.navigation.Screen

internal class ForgotPinContent(
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        ForgotPinScreen(
            onBackClick = { navController.popBackStack() },
            onPinResetSuccess = {
                navController.navigate(Screen.Login.route) {
                    // Popping up to the forgot-PIN entry inclusively removes it and anything above
                    // it, so pressing back on login cannot return to the finished reset screen.
                    popUpTo(Screen.ForgotPin.route) { inclusive = true }
                }
            },
        )
    }
}
