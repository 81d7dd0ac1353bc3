package com.velvirex.servicemanapp

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.fragment.app.FragmentActivity
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.velvirex.servicemanapp.data.RiderAuthRepository
import com.velvirex.servicemanapp.ui.auth.VerificationPendingScreen
import com.velvirex.servicemanapp.ui.navigation.Screen
import com.velvirex.servicemanapp.ui.theme.ServiceManAppTheme
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        val authRepo = RiderAuthRepository(applicationContext)
        val currentRiderId = authRepo.getRiderId() ?: "1"

        // Apply the current BASE_URL to the socket
        com.velvirex.servicemanapp.utils.SocketManager.getInstance().updateUrl(com.velvirex.servicemanapp.api.ApiClient.getCurrentBaseUrl())
        
        // Connect the socket right away when already logged in
        if (authRepo.isLoggedIn) {
            com.velvirex.servicemanapp.utils.SocketManager.getInstance().connect(currentRiderId)
        }

        // Handle Chat Intent
        val chatIntent = intent
        val isOpenChat = chatIntent?.getBooleanExtra("open_chat", false) ?: false
        val partnerName = chatIntent?.getStringExtra("partner_name") ?: "Customer"
        val partnerId = chatIntent?.getStringExtra("partner_id") ?: "customer"
        val partnerType = chatIntent?.getStringExtra("partner_type") ?: "user"
        val orderId = chatIntent?.getStringExtra("order_id")
        val skipLogin = chatIntent?.getBooleanExtra("skip_login", false) ?: false

        val startRoute = if (isOpenChat) {
            val encodedName = URLEncoder.encode(partnerName, StandardCharsets.UTF_8.toString())
            val encodedId = URLEncoder.encode(partnerId, StandardCharsets.UTF_8.toString())
            val encodedType = URLEncoder.encode(partnerType, StandardCharsets.UTF_8.toString())
            if (orderId.isNullOrEmpty()) {
                "chat/$encodedName/$encodedId?userType=$encodedType"
            } else {
                val encodedOrderId = URLEncoder.encode(orderId, StandardCharsets.UTF_8.toString())
                "chat/$encodedName/$encodedId?orderId=$encodedOrderId&userType=$encodedType"
            }
        } else if (skipLogin) {
             if (authRepo.isActiveAccount) Screen.Home.route else Screen.VerificationPending.route
        } else {
            when {
                authRepo.hasQuickUnlockSession() -> Screen.Login.route
                authRepo.isLoggedIn && !authRepo.isActiveAccount -> Screen.VerificationPending.route
                authRepo.isLoggedIn -> Screen.Home.route
                else -> Screen.Welcome.route
            }
        }
        
        setContent {
            ServiceManAppTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    val navController = rememberNavController()
                    NavHost(navController = navController, startDestination = startRoute) {
                        welcomeDestination(navController)
                        pinSetupDestination(navController)
                        biometricSetupDestination(authRepo, navController)
                        composable(route = Screen.VerificationPending.route) {
                            VerificationPendingScreen(
                                goToVerification = navigateToDocumentsVerificationAction(navController),
                                navigateToVehicleDetails = navigateToVehicleDetailsAction(navController),
                                goHome = navigateHomeAction(navController)
                            )
                        }
                    }
                }
            }
        }
    }

}
