package com.velvirex.servicemanapp

import androidx.navigation.NavHostController

internal class PopBackStackAction(
    private val navController: NavHostController,
) : Function0<Unit> {

    public override fun invoke() {
        this.navController.popBackStack()
    }
}
