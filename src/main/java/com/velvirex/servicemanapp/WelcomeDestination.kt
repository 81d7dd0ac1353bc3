/*
 * Registers the welcome destination. Login opens the login route, and Register opens
 * "mobile/signup", the phone-number step with purpose "signup".
 */
package com.velvirex.servicemanapp

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.velvirex.servicemanapp.ui.auth.WelcomeScreen
import com.velvirex.servicemanapp.ui.navigation.Screen

fun NavGraphBuilder.welcomeDestination(navController: NavHostController) {
    composable(route = Screen.Welcome.route) {
        WelcomeScreen(
            onNavigateToLogin = { navController.navigate(Screen.Login.route) },
            onNavigateToRegister = { navController.navigate("mobile/signup") }
        )
    }
}
