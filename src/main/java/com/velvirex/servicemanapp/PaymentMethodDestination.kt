/*
 * Hosts the payment-method screen as a navigation destination: back pops the stack, and choosing a
 * method opens the payment status route.
 */
package com.velvirex.servicemanapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velvirex.servicemanapp.ui.home.PaymentMethodScreen

internal class PaymentMethodDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Route segments go 0.0, method id, then order id, the reverse of the callback's parameter
        // order; neither id is URI-encoded.
        PaymentMethodScreen(0.0, {
            navController.popBackStack()
        }, { orderId, paymentMethodId ->
            navController.navigate("payment_status/0.0/$paymentMethodId/$orderId")
        })
    }
}
