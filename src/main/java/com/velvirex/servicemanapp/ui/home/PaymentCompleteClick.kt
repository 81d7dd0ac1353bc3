package com.velvirex.servicemanapp.ui.home

import androidx.compose.runtime.MutableState

/**
 * Click handler of the pay button: marks the payment as processing and reports a
 * generated transaction id together with the selected payment method.
 */
internal class PaymentCompleteClick(
    private val onPaymentComplete: (String, String) -> Unit,
    private val isProcessing: MutableState<Boolean>,
    private val selectedMethod: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Set first so the button disables at once. This class never resets it.
        isProcessing.value = true
        // Example id: "M-TRX-1700000000000".
        onPaymentComplete("M-TRX-" + System.currentTimeMillis(), selectedMethod.value)
    }
}
