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
        ServiceManWalletScreen(PopBackStackAction(navController = this.navController), {
            this.navController.navigate("home") {
                popUpTo("home") {
                    inclusive = true
                }
            }
        }, {
            this.navController.navigate("home")
        }, {
            this.navController.navigate("settings")
        }, { destination ->
            this.navController.navigate(destination)
        })
    }
}
