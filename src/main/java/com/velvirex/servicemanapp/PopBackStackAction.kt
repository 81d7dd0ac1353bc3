/*
 * Pops the nav back stack when called and can be used anywhere a no-argument callback is expected.
 */
package com.velvirex.servicemanapp

import androidx.navigation.NavHostController

internal class PopBackStackAction(
    private val navController: NavHostController,
) : () -> Unit {

    override fun invoke() {
        navController.popBackStack()
    }
}
