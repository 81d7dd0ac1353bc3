/*
 * Callable that pushes the fixed mobile/unlock route, leaving the current screen on the back stack
 * beneath it.
 */
package com.velvirex.servicemanapp

import androidx.navigation.NavHostController

internal class UnlockNavigation(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.navigate("mobile/unlock")
    }
}
