/*
 * Shows the serviceman home screen and turns each of its callbacks into a route on the shared nav
 * controller. Simple taps navigate to fixed routes. The chat and current-order callbacks go
 * through companion helpers, which URL-encode free text before building routes from path segments
 * and query arguments.
 */
package com.velvirex.servicemanapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velvirex.servicemanapp.ui.home.ServiceManHomeScreen
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

internal class HomeContent(
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        ServiceManHomeScreen(
            onProfileClick = { navController.navigate("profile") },
            onWalletClick = { navController.navigate("wallet") },
            onSettingsClick = { navController.navigate("settings") },
            onMessageClick = { navController.navigate("chat_list") },
            onOrdersClick = { navController.navigate("current_order_location/active") },
            onChatArrowClick = { name, id, orderId -> openChat(navController, name, id, orderId) },
            onCurrentLocationClick = { orderId, pickup, drop, customer ->
                openCurrentOrderLocation(navController, orderId, pickup, drop, customer)
            },
        )
    }

    companion object {
        /**
         * Lives in the companion and is public, so it can be called without a HomeContent
         * instance.
         */
        fun openChat(navController: NavHostController, name: String, id: String, orderId: String?) {
            // URLEncoder uses form encoding, which turns spaces into plus signs, so each plus is
            // swapped for %20. For example, Main St becomes Main+St and then Main%20St. A literal
            // plus is already encoded as %2B, so only spaces are affected.
            val encodedName = URLEncoder.encode(name, StandardCharsets.UTF_8.toString()).replace("+", "%20")
            val encodedId = URLEncoder.encode(id, StandardCharsets.UTF_8.toString()).replace("+", "%20")
            // The order id is only appended as a query argument when present
            val route =
                if (orderId.isNullOrBlank()) {
                    "chat/$encodedName/$encodedId"
                } else {
                    val encodedOrderId = URLEncoder.encode(orderId, StandardCharsets.UTF_8.toString()).replace("+", "%20")
                    "chat/$encodedName/$encodedId?orderId=$encodedOrderId"
                }
            navController.navigate(route)
        }

        private fun openCurrentOrderLocation(navController: NavHostController, orderId: String, pickup: String, drop: String, customer: String) {
            val encPickup = URLEncoder.encode(pickup, StandardCharsets.UTF_8.toString()).replace("+", "%20")
            val encDrop = URLEncoder.encode(drop, StandardCharsets.UTF_8.toString()).replace("+", "%20")
            val encCustomer = URLEncoder.encode(customer, StandardCharsets.UTF_8.toString()).replace("+", "%20")
            // The order id fills the path segment, and the encoded pickup, drop and customer text
            // become query arguments.
            navController.navigate("current_order_location/$orderId?pickup=$encPickup&drop=$encDrop&customer=$encCustomer")
        }
    }
}
