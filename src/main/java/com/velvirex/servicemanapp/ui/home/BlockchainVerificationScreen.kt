/*
 * Shows the crypto withdraw step: the amount in the header, a card with the TRC20 admin address to
 * copy, a field for the transaction hash, and a Confirm button. The hash lives in remembered
 * state, which ConfirmTxHash reads on tap and passes to onConfirm.
 */
package com.velvirex.servicemanapp.ui.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.unit.dp
import com.velvirex.servicemanapp.ui.auth.AuthHeader
import com.velvirex.servicemanapp.ui.theme.PrimaryOrange

/** The company's receiving wallet for crypto transfers. */
private const val ADMIN_ADDRESS = "TVelvirexServiceManAdminWallet01"

/** Crypto withdraw: the admin wallet address to copy, the transfer's hash, and confirm. */
@Composable
fun BlockchainVerificationScreen(amount: String, onBackClick: () -> Unit, onConfirm: (String) -> Unit) {
    val txHash = remember { mutableStateOf("") }
    // Read once here and handed to the card, which writes the address to it.
    val clipboard = LocalClipboardManager.current
    Column(modifier = Modifier.fillMaxSize()) {
        // The amount appears exactly as passed, after a ৳ sign, with no formatting.
        AuthHeader(title = "Blockchain Verify", subtitle = "Amount ৳ $amount", onBackClick = onBackClick)
        Column(modifier = Modifier.padding(22.dp)) {
            Card(modifier = Modifier.fillMaxWidth()) {
                // this is the Card's ColumnScope, handed to the card body class.
                AdminAddressCard("TRC20", ADMIN_ADDRESS, clipboard)(this)
            }
            OutlinedTextField(txHash.value, SetTxHash(txHash),
                label = { Text("Transaction hash") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            Spacer(modifier = Modifier.height(20.dp))
            // The button is enabled only once the hash has a non-blank character, and the text
            // goes to onConfirm untrimmed, so "  abc " arrives with its spaces.
            Button(
                onClick = ConfirmTxHash(onConfirm, txHash),
                enabled = txHash.value.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = PrimaryOrange, contentColor = Color.White),
                modifier = Modifier.fillMaxWidth().height(52.dp)
            ) { Text("Confirm") }
        }
    }
}
