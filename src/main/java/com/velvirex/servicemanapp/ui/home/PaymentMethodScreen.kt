/*
 * Holds two payment screens. PaymentMethodScreen keeps the chosen method and a processing flag in
 * remembered state. It hands the method to each option card, and both values, with the total and
 * completion callback, to the bottom pay bar. PaymentStatusScreen only displays the amount, method
 * and order id it receives.
 */
package com.velvirex.servicemanapp.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvirex.servicemanapp.ui.auth.AuthHeader
import com.velvirex.servicemanapp.ui.components.VastButton

/** Pay: pick the merchant wallet, a mobile wallet or cash, then pay. */
@Composable
fun PaymentMethodScreen(orderTotal: Double, onBackClick: () -> Unit, onPaymentComplete: (String, String) -> Unit) {
    // The choice starts at Wallet; every option card and the pay bar receive this same state
    // object.
    val selectedMethod = remember { mutableStateOf("Wallet") }
    val isProcessing = remember { mutableStateOf(false) }
    // PaymentButtonContent returns a composable lambda that is invoked right away inside the
    // bottom-bar slot.
    Scaffold(
        topBar = { AuthHeader(title = "Payment Method", subtitle = "Choose how to pay", onBackClick = onBackClick) },
        bottomBar = { PaymentButtonContent(orderTotal, onPaymentComplete, isProcessing, selectedMethod)() }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            SectionTitle("Wallet")
            Card { WalletOptionContent(selectedMethod)(this) }
            SectionTitle("Mobile Financial Services")
            Card { MobileWalletOptionsContent(selectedMethod)(this) }
            SectionTitle("Cash")
            Card { CashOptionContent(selectedMethod)(this) }
        }
    }
}

/** The payment's result as its route carries it. */
@Composable
fun PaymentStatusScreen(amount: String, method: String, orderId: String, onDone: () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        // The header's back arrow and the button below both call onDone, and the amount appears
        // after the taka sign exactly as received.
        AuthHeader(title = "Payment Successful", subtitle = "৳ $amount", onBackClick = onDone)
        Column(Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Method: $method")
            Text("Order ID: $orderId")
            VastButton("Back to Wallet", onDone)
        }
    }
}
