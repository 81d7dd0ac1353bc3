package com.velvirex.servicemanapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velvirex.servicemanapp.ui.home.WithdrawScreen

internal class WithdrawDestination(
    private val navController: NavHostController
) : (AnimatedContentScope, NavBackStackEntry, Composer, Int) -> Unit {
    override fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C324@16413L622:MainActivity.kt#s0k19p")
        if (isTraceInProgress()) {
            traceEventStart(-239987521, changed, -1, "com.velvirex.servicemanapp.MainActivity.onCreate.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:324)")
        }
        WithdrawScreen({
            this.navController.popBackStack()
        }, { amount, accountNumber, accountName, isCrypto ->
            if (isCrypto) {
                this.navController.navigate("blockchain_verify/$amount")
            } else {
                this.navController.navigate("send_confirm/$amount/$accountNumber/$accountName")
            }
        }, null, composer, 0, 4)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
