/*
 * Callable that pushes the forgot-PIN screen onto the given controller's back stack, keeping the
 * current screen beneath it.
 */
package com.velvirex.servicemanapp

import androidx.navigation.NavHostController
import com.velvirex.servicemanapp.ui.navigation.Screen

internal class ForgotPinNavigation(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.navigate(Screen.ForgotPin.route)
    }
}
