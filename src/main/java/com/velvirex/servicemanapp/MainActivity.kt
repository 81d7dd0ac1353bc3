/*
 * Hosts the whole rider app in one Compose NavHost. onCreate reads the sign-in state from
 * RiderAuthRepository, points the socket at the current base URL and connects it for a signed-in
 * rider. It then picks the start route from the launch intent's extras and that state. Every
 * destination shares one NavHostController, and the auth screens also share one AuthFlowViewModel
 * and the devicePin state, so Login, OTP and the sign-up steps hand data through them as well as
 * through route arguments. Sign-up runs phone number, OTP, profile setup, PIN setup and biometric
 * setup, then Home or pending verification. Wallet flows finish by popping back to the "wallet"
 * entry.
 */
package com.velvirex.servicemanapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.velvirex.servicemanapp.activities.SupportCenterActivity
import com.velvirex.servicemanapp.ui.components.AppUpdateHost
import com.velvirex.servicemanapp.ui.components.BackgroundCommsHost
import com.velvirex.servicemanapp.ui.home.ServiceManSettingsScreen
import com.velvirex.servicemanapp.ui.home.TrustedDevicesScreen
import com.velvirex.servicemanapp.ui.chat.ServiceManChatListScreen
import com.velvirex.servicemanapp.ui.chat.ServiceManChatScreen
import com.velvirex.servicemanapp.utils.IncomingCallRouter
import com.velvirex.servicemanapp.utils.LocaleUtils
import com.velvirex.servicemanapp.utils.SocketManager
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.fragment.app.FragmentActivity
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.compose.ui.platform.LocalContext
import com.velvirex.servicemanapp.ui.home.AddNewCardScreen
import com.velvirex.servicemanapp.ui.home.BlockchainVerificationScreen
import com.velvirex.servicemanapp.ui.home.LimitScreen
import com.velvirex.servicemanapp.ui.home.LoanScreen
import com.velvirex.servicemanapp.ui.home.PaymentStatusScreen
import com.velvirex.servicemanapp.ui.home.QrScanScreen
import com.velvirex.servicemanapp.ui.home.StatementScreen
import com.velvirex.servicemanapp.ui.home.TopUpAmountScreen
import com.velvirex.servicemanapp.ui.home.TopUpWalletScreen
import com.velvirex.servicemanapp.ui.home.CurrentOrderLocationScreen
import com.velvirex.servicemanapp.utils.WalletManager
import com.velvirex.servicemanapp.ui.home.DocumentsVerificationScreen
import com.velvirex.servicemanapp.ui.home.ProfileScreen
import com.velvirex.servicemanapp.ui.home.SendConfirmScreen
import com.velvirex.servicemanapp.ui.home.VehicleDetailsScreen
import androidx.lifecycle.viewmodel.compose.viewModel
import com.velvirex.servicemanapp.api.ApiClient
import com.velvirex.servicemanapp.data.RiderAuthRepository
import com.velvirex.servicemanapp.ui.auth.AuthFlowViewModel
import com.velvirex.servicemanapp.ui.auth.LoginScreen
import com.velvirex.servicemanapp.ui.auth.MobileNumberScreen
import com.velvirex.servicemanapp.ui.auth.OtpScreen
import com.velvirex.servicemanapp.ui.auth.ProfileSetupScreen
import com.velvirex.servicemanapp.ui.navigation.Screen
import com.velvirex.servicemanapp.ui.theme.ServiceManTheme
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

class MainActivity : FragmentActivity() {
    /**
     * The base context is wrapped before the activity uses it, so resources resolve through
     * whatever context LocaleUtils.applyLocale returns. This has to happen here because
     * attachBaseContext runs before onCreate.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleUtils.applyLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Built on the application context rather than the activity. The same instance feeds the
        // start-route decision, the socket connect and the biometric destination's routing.
        val authRepo = RiderAuthRepository(applicationContext)
        val currentRiderId = authRepo.getRiderId()

        // Apply the current BASE_URL to the socket
        SocketManager.getInstance().updateUrl(ApiClient.getCurrentBaseUrl())
        
        // Connect the socket right away when already logged in
        if (authRepo.isLoggedIn && currentRiderId != null) {
            // Runs after updateUrl, so this connection uses the URL applied just above. A
            // signed-in rider with no stored id is left unconnected.
            SocketManager.getInstance().connect(currentRiderId)
        }
        // Called on every onCreate, including when the activity is recreated after a configuration
        // change.
        IncomingCallRouter.register(this)

        // Handle Chat Intent
        val chatIntent = intent
        // Only a signed-in session may skip the login screens
        val isOpenChat = authRepo.isLoggedIn && chatIntent?.getBooleanExtra("open_chat", false) ?: false
        // The fallbacks keep the chat route's name and id path segments non-empty when the intent
        // leaves them out.
        val partnerName = chatIntent?.getStringExtra("partner_name") ?: "Customer"
        val partnerId = chatIntent?.getStringExtra("partner_id") ?: "customer"
        val partnerType = chatIntent?.getStringExtra("partner_type") ?: "user"
        // Stays null when absent. A null or empty value drops the orderId query below, so the chat
        // route's nullable argument stays null.
        val orderId = chatIntent?.getStringExtra("order_id")
        // Uses the same precedence as isOpenChat. It only matters when open_chat is not set,
        // because the chat branch is tested first.
        val skipLogin = authRepo.isLoggedIn && chatIntent?.getBooleanExtra("skip_login", false) ?: false

        // Computed once per onCreate and fixed as the NavHost start destination. It is compared
        // against Login again when deciding quickUnlock.
        val startRoute = if (isOpenChat) {
            // URLEncoder writes a space as "+" (form encoding), so that is swapped for "%20"; a
            // "/" becomes "%2F" and cannot split the value across path segments. Example: "Ana
            // Ruiz" gives "Ana%20Ruiz".
            val encodedName = URLEncoder.encode(partnerName, StandardCharsets.UTF_8.toString()).replace("+", "%20")
            val encodedId = URLEncoder.encode(partnerId, StandardCharsets.UTF_8.toString()).replace("+", "%20")
            val encodedType = URLEncoder.encode(partnerType, StandardCharsets.UTF_8.toString()).replace("+", "%20")
            // The result must match the pattern registered for the chat destination. Example: name
            // "Ana Ruiz", id "42", type "user" and no order give
            // "chat/Ana%20Ruiz/42?userType=user".
            if (orderId.isNullOrEmpty()) {
                "chat/$encodedName/$encodedId?userType=$encodedType"
            } else {
                // A literal "+" in the order id is already "%2B" before the swap, so only spaces
                // turn into "%20".
                val encodedOrderId = URLEncoder.encode(orderId, StandardCharsets.UTF_8.toString()).replace("+", "%20")
                "chat/$encodedName/$encodedId?orderId=$encodedOrderId&userType=$encodedType"
            }
        } else if (skipLogin) {
             // Skips welcome and login entirely. An account that is not active lands on pending
             // verification instead of Home.
             if (authRepo.isActiveAccount) Screen.Home.route else Screen.VerificationPending.route
        } else {
            // The order of these checks matters. A stored quick-unlock session beats every
            // signed-in case and starts at Login. After that, a signed-in inactive account goes to
            // pending verification, any other signed-in account goes to Home, and everyone else
            // goes to Welcome.
            when {
                authRepo.hasQuickUnlockSession() -> Screen.Login.route
                authRepo.isLoggedIn && !authRepo.isActiveAccount -> Screen.VerificationPending.route
                authRepo.isLoggedIn -> Screen.Home.route
                else -> Screen.Welcome.route
            }
        }
        
        setContent {
            ServiceManTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // Remembered in this composition and captured by every destination lambda
                    // below for its navigation calls.
                    val navController = rememberNavController()
                    // One auth flow across the phone, OTP and profile steps (it holds the OTP just sent)
                    val authViewModel: AuthFlowViewModel = viewModel()
                    // Holds the PIN typed on Login while the OTP screen runs for a new device.
                    // rememberSaveable keeps it across configuration changes, so the OTP handler
                    // can still pass it to loginWithPin.
                    var devicePin by rememberSaveable { mutableStateOf("") }
                    NavHost(navController = navController, startDestination = startRoute) {
                        welcomeDestination(navController)
                        composable(Screen.Login.route) {
                            // quickUnlock is true only if the app started on Login and the
                            // quick-unlock session still exists when this composes. onDeviceOtp
                            // stores the PIN in devicePin before opening OTP with purpose
                            // "login_device".
                            LoginScreen(
                                quickUnlock = startRoute == Screen.Login.route && authRepo.hasQuickUnlockSession(),
                                onAuthResult = AuthResultHandler(navController),
                                onDeviceOtp = { phone, pin ->
                                    devicePin = pin
                                    navController.navigate(Screen.Otp.create(phone, "login_device"))
                                },
                                onForgotPin = ForgotPinNavigation(navController),
                                onUnlock = UnlockNavigation(navController),
                                onSignup = SignupNavigation(navController),
                                viewModel = authViewModel
                            )
                        }
                        composable("profile") { ProfileScreen(onBackClick = { navController.popBackStack() }) }
                        composable("documents_verification") { DocumentsVerificationScreen(onBackClick = { navController.popBackStack() }) }
                        composable("vehicle_details") { VehicleDetailsScreen(onBackClick = { navController.popBackStack() }) }
                        // ForgotPinContent(navController) returns something that is then invoked
                        // with this destination's scope and back-stack entry. ChangePin, Home,
                        // wallet, send money, payment, withdraw and verification pending are wired
                        // the same way.
                        composable(Screen.ForgotPin.route) { ForgotPinContent(navController)(this, it) }
                        composable(Screen.ChangePin.route) { ChangePinContent(navController)(this, it) }
                        composable(Screen.Home.route) { HomeContent(navController)(this, it) }
                        composable("settings") {
                            val context = LocalContext.current
                            // For Home, any existing Home entry is popped inclusively before a
                            // fresh one is pushed, which drops settings and everything above Home.
                            ServiceManSettingsScreen(
                                onHelpSupportClick = { context.startActivity(Intent(context, SupportCenterActivity::class.java)) },
                                onChangePinClick = { navController.navigate(Screen.ChangePin.route) },
                                onTrustedDevicesClick = { navController.navigate("trusted_devices") },
                                onLogout = { navController.navigate(Screen.Welcome.route) { popUpTo(0) } },
                                onProfileClick = { navController.navigate("profile") },
                                onBackClick = { navController.popBackStack() },
                                onHomeClick = { navController.navigate(Screen.Home.route) { popUpTo(Screen.Home.route) { inclusive = true } } },
                                onWalletClick = { navController.navigate("wallet") }
                            )
                        }
                        // orderId is nullable, so the start route built in onCreate may leave it
                        // out. userType falls back to "user". Name and id are path segments and
                        // must always be present.
                        composable(
                            "chat/{name}/{id}?orderId={orderId}&userType={userType}",
                            arguments = listOf(
                                navArgument("orderId") { nullable = true },
                                navArgument("userType") { defaultValue = "user" }
                            )
                        ) { entry ->
                            val args = entry.arguments
                            ServiceManChatScreen(
                                partnerName = args?.getString("name").orEmpty(),
                                partnerId = args?.getString("id").orEmpty(),
                                orderId = args?.getString("orderId"),
                                partnerType = args?.getString("userType") ?: "user",
                                onBack = { navController.popBackStack() }
                            )
                        }
                        composable("chat_list") {
                            // A chat row opens through HomeContent.openChat, passing the row's
                            // user name, user id and order id.
                            ServiceManChatListScreen(
                                onBack = { navController.popBackStack() },
                                onChatClick = { HomeContent.openChat(navController, it.userName, it.userId, it.orderId) },
                                onPartnerProfileClick = {}
                            )
                        }
                        composable("trusted_devices") { TrustedDevicesScreen(onBackClick = { navController.popBackStack() }) }
                        composable("wallet") { WalletDestination(navController)(this, it) }
                        // recipient is nullable, so "send_money" without a query still matches and
                        // the value is null. The QR scanner supplies it.
                        composable("send_money?recipient={recipient}", arguments = listOf(navArgument("recipient") { nullable = true })) {
                            SendMoneyDestination(navController)(this, it)
                        }
                        composable("payment") { PaymentMethodDestination(navController)(this, it) }
                        composable("payment_status/{amount}/{method}/{orderId}") { entry ->
                            val args = entry.arguments
                            PaymentStatusScreen(args?.getString("amount").orEmpty(), args?.getString("method").orEmpty(), args?.getString("orderId").orEmpty()) {
                                // Finishing returns to the existing "wallet" entry and keeps it.
                                // If no wallet entry is on the stack, the pop does nothing.
                                navController.popBackStack("wallet", inclusive = false)
                            }
                        }
                        composable("top_up_wallet") {
                            // The chosen method is put straight into the top_up_amount path. There
                            // it is read back and passed to credit twice.
                            TopUpWalletScreen(
                                onBackClick = { navController.popBackStack() },
                                onAddNewCardClick = { navController.navigate("add_new_card") },
                                onContinue = { method -> navController.navigate("top_up_amount/$method") }
                            )
                        }
                        composable("top_up_amount/{method}") { entry ->
                            val method = entry.arguments?.getString("method").orEmpty()
                            val context = LocalContext.current
                            TopUpAmountScreen(method, onBackClick = { navController.popBackStack() }) { amount ->
                                if (WalletManager.getInstance(context).credit(amount.toDoubleOrNull() ?: 0.0, "Top Up", method, method)) {
                                    navController.popBackStack("wallet", inclusive = false)
                                }
                            }
                        }
                        composable("add_new_card") { AddNewCardScreen(onBackClick = { navController.popBackStack() }, onCardAdded = { navController.popBackStack() }) }
                        composable("statement") { StatementScreen(onBackClick = { navController.popBackStack() }) }
                        composable("limit") { LimitScreen(onBackClick = { navController.popBackStack() }) }
                        composable("loan") { LoanScreen(onBackClick = { navController.popBackStack() }) }
                        composable("qr_scan") {
                            // The scanned number is encoded as a query value, so "+1 555" becomes
                            // "%2B1%20555". The inclusive popUpTo removes the scanner, so Back
                            // from send money skips it.
                            QrScanScreen(onBackClick = { navController.popBackStack() }) { number ->
                                navController.navigate("send_money?recipient=" + URLEncoder.encode(number, StandardCharsets.UTF_8.name()).replace("+", "%20")) {
                                    popUpTo("qr_scan") { inclusive = true }
                                }
                            }
                        }
                        composable("withdraw") { WithdrawDestination(navController)(this, it) }
                        composable("blockchain_verify/{amount}") { entry ->
                            val amount = entry.arguments?.getString("amount").orEmpty()
                            val context = LocalContext.current
                            BlockchainVerificationScreen(amount, onBackClick = { navController.popBackStack() }) { txHash ->
                                if (WalletManager.getInstance(context).debit(amount.toDoubleOrNull() ?: 0.0, "Withdraw", "Crypto withdraw", txHash)) {
                                    navController.popBackStack("wallet", inclusive = false)
                                }
                            }
                        }
                        composable("send_confirm/{amount}/{recipient}/{name}") { entry ->
                            val args = entry.arguments
                            // type depends on the entry below this one. Arriving straight from
                            // "withdraw" gives "Withdraw"; anything else, including no entry,
                            // gives "Send Money".
                            SendConfirmScreen(
                                amount = args?.getString("amount").orEmpty(),
                                recipient = args?.getString("recipient").orEmpty(),
                                name = args?.getString("name").orEmpty(),
                                onBackClick = { navController.popBackStack() },
                                onConfirmed = { navController.popBackStack("wallet", inclusive = false) },
                                type = if (navController.previousBackStackEntry?.destination?.route == "withdraw") "Withdraw" else "Send Money"
                            )
                        }
                        // Only orderId is a path segment. pickup, drop and customer default to "",
                        // so a route carrying just the order id still matches.
                        composable(
                            "current_order_location/{orderId}?pickup={pickup}&drop={drop}&customer={customer}",
                            arguments = listOf("pickup", "drop", "customer").map { navArgument(it) { defaultValue = "" } }
                        ) { entry ->
                            val args = entry.arguments
                            CurrentOrderLocationScreen(
                                orderId = args?.getString("orderId").orEmpty(),
                                pickupAddress = args?.getString("pickup").orEmpty(),
                                deliveryAddress = args?.getString("drop").orEmpty(),
                                customerName = args?.getString("customer").orEmpty(),
                                onBackClick = { navController.popBackStack() }
                            )
                        }
                        composable("mobile/{purpose}") { entry ->
                            val purpose = entry.arguments?.getString("purpose") ?: "signup"
                            MobileNumberScreen(
                                purpose = purpose,
                                onBackClick = { navController.popBackStack() },
                                onOtpSent = { phone -> navController.navigate(Screen.Otp.create(phone, purpose)) },
                                viewModel = authViewModel
                            )
                        }
                        // onVerified branches on the purpose from the route: "login_device",
                        // "unlock", or any other value (such as "signup"), which continues to
                        // profile setup with the phone.
                        composable(Screen.Otp.route) { entry ->
                            OtpScreen(
                                phone = entry.arguments?.getString("phone").orEmpty(),
                                purpose = entry.arguments?.getString("purpose").orEmpty(),
                                onBackClick = { navController.popBackStack() },
                                onVerified = { phone, purpose, otp ->
                                    when (purpose) {
                                        "login_device" -> {
                                            // Pops the OTP screen first so Login is current again.
                                            // It then finishes the device login with the phone,
                                            // the PIN saved in devicePin and the verified OTP.
                                            navController.popBackStack()
                                            authViewModel.loginWithPin(phone, devicePin, otp)
                                        }
                                        "unlock" -> navController.navigate(Screen.Login.route) {
                                            // Drops any Login entry already on the stack, and
                                            // everything above it, before pushing a new Login.
                                            popUpTo(Screen.Login.route) { inclusive = true }
                                        }
                                        else -> navController.navigate(Screen.ProfileSetup.create(phone))
                                    }
                                },
                                viewModel = authViewModel
                            )
                        }
                        // The third sign-up step takes the phone from the route and the shared
                        // authViewModel. Continue opens PIN setup, which in turn leads to
                        // biometric setup.
                        composable(Screen.ProfileSetup.route) { entry ->
                            ProfileSetupScreen(
                                phone = entry.arguments?.getString("phone").orEmpty(),
                                onBackClick = { navController.popBackStack() },
                                onContinue = { navController.navigate(Screen.PinSetup.route) },
                                viewModel = authViewModel
                            )
                        }
                        pinSetupDestination(navController)
                        // Biometric setup also needs authRepo, because it chooses between Home and
                        // pending verification when it leaves.
                        biometricSetupDestination(authRepo, navController)
                        composable(route = Screen.VerificationPending.route) { VerificationPendingContent(navController)(this, it) }
                    }
                    // Composed inside the Surface but outside the NavHost, so both stay in the
                    // composition whichever route is showing.
                    AppUpdateHost()
                    BackgroundCommsHost()
                }
            }
        }
    }

}
