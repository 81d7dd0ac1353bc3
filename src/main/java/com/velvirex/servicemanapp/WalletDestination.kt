package com.velvirex.servicemanapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velvirex.servicemanapp.ui.home.ServiceManWalletScreen

internal class WalletDestination(
    private val navController: NavHostController
) : (AnimatedContentScope, NavBackStackEntry, Composer, Int) -> Unit {
    override fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C314@15790L518:MainActivity.kt#s0k19p")
        if (isTraceInProgress()) {
            traceEventStart(1702121534, changed, -1, "com.velvirex.servicemanapp.MainActivity.onCreate.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:314)")
        }
        ServiceManWalletScreen(WalletBackAction(navController = this.navController), {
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
        }, null, composer, 0, 32)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
