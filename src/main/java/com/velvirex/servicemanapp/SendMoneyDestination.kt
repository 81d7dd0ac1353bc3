/*
 * Hosts the send-money screen, seeding it with the optional recipient route argument and
 * forwarding a chosen transfer to the confirmation route.
 */
package com.velvirex.servicemanapp

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velvirex.servicemanapp.ui.home.SendMoneyScreen

internal class SendMoneyDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // recipient is null when the entry has no such argument; recipient and name are
        // URI-encoded so a slash or space can't split the route's segments, while amount goes in
        // as is.
        SendMoneyScreen(backStackEntry.arguments?.getString("recipient"), onBackClick = {
            navController.popBackStack()
        }, onContinue = { amount, recipient, name ->
            navController.navigate("send_confirm/$amount/${Uri.encode(recipient)}/${Uri.encode(name)}")
        })
    }
}
