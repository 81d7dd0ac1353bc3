/*
 * Renders the pay button from the order total and two shared states. While isProcessing is true,
 * the label reads "Processing..." and the button is disabled. Otherwise, a click runs
 * PaymentCompleteClick, which sets isProcessing and passes a transaction id with the current
 * selection to onPaymentComplete.
 */
package com.velvirex.servicemanapp.ui.home

import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvirex.servicemanapp.ui.components.VastButton

/**
 * Pay button shown at the bottom of the payment method screen.
 */
internal class PaymentButtonContent(
    private val orderTotal: Double,
    private val onPaymentComplete: (String, String) -> Unit,
    private val isProcessing: MutableState<Boolean>,
    private val selectedMethod: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        val text = if (isProcessing.value) {
            "Processing..."
        } else {
            "Pay \u09f3 " + String.format("%.2f", orderTotal)
        }
        val enabled = !isProcessing.value
        val modifier = Modifier
            .padding(20.dp)
            .navigationBarsPadding()
        // Keyed on onPaymentComplete, so a new callback gets a new handler; both states are read
        // only when the button is clicked.
        val onClick = remember(onPaymentComplete) {
            PaymentCompleteClick(onPaymentComplete, isProcessing, selectedMethod)
        }
        VastButton(text, onClick, modifier, enabled)
    }
}
