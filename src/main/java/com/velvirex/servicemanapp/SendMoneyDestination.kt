package com.velvirex.servicemanapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velvirex.servicemanapp.ui.home.SendMoneyScreen

internal class SendMoneyDestination(
    private val navController: NavHostController
) : (AnimatedContentScope, NavBackStackEntry, Composer, Int) -> Unit {
    override fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C337@17142L365:MainActivity.kt#s0k19p")
        if (isTraceInProgress()) {
            traceEventStart(2112870720, changed, -1, "com.velvirex.servicemanapp.MainActivity.onCreate.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:337)")
        }
        SendMoneyScreen(null, {
            this.navController.popBackStack()
        }, { amount, recipient, name ->
            this.navController.navigate("send_confirm/$amount/$recipient/$name")
        }, null, composer, 0, 9)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
