/*
 * Hosts the wallet screen, mapping its callbacks to navigation calls, including a pass-through for
 * any route the screen supplies.
 */
package com.velvirex.servicemanapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velvirex.servicemanapp.ui.home.ServiceManWalletScreen

internal class WalletDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        ServiceManWalletScreen(PopBackStackAction(navController = navController), {
            // Pops home and everything above it before pushing a fresh home, so a stack of home,
            // wallet becomes just home.
            navController.navigate("home") {
                popUpTo("home") {
                    inclusive = true
                }
            }
        }, {
            // Unlike the call above, this keeps the stack and pushes another home on top.
            navController.navigate("home")
        }, {
            navController.navigate("settings")
        }, { destination ->
            navController.navigate(destination)
        })
    }
}
