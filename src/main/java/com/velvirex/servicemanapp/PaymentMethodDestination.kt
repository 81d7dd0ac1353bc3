package com.velvirex.servicemanapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velvirex.servicemanapp.ui.home.PaymentMethodScreen

internal class PaymentMethodDestination(
    private val navController: NavHostController
) : (AnimatedContentScope, NavBackStackEntry, Composer, Int) -> Unit {
    override fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C346@17611L401:MainActivity.kt#s0k19p")
        if (isTraceInProgress()) {
            traceEventStart(170761665, changed, -1, "com.velvirex.servicemanapp.MainActivity.onCreate.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:346)")
        }
        PaymentMethodScreen(0.0, {
            this.navController.popBackStack()
        }, { orderId, paymentMethodId ->
            this.navController.navigate("payment_status/0.0/$paymentMethodId/$orderId")
        }, composer, 6)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
