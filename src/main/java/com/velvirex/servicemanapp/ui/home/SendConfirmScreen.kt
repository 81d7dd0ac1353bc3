/*
 * Shows the amount, recipient name and number for review, and on Confirm takes the amount out of
 * the stored wallet balance. The header reads the balance from WalletManager at composition. The
 * button calls debit with the parsed amount, and it moves on through onConfirmed only when debit
 * accepts the amount. The confirmed flag is set before onConfirmed runs, so the button stays
 * disabled and ignores taps until the screen goes away.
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvirex.servicemanapp.ui.auth.AuthHeader
import com.velvirex.servicemanapp.ui.theme.PrimaryOrange
import com.velvirex.servicemanapp.utils.WalletManager

/** The confirm step of send money and withdraw: confirming takes the amount from the wallet balance. */
@Composable
fun SendConfirmScreen(amount: String, recipient: String, name: String, onBackClick: () -> Unit, onConfirmed: () -> Unit, type: String = "Send Money") {
    // getInstance builds a new WalletManager on every call. All of them read the same
    // ServiceManPrefs file, so the balance they see is the same.
    val wallet = WalletManager.getInstance(LocalContext.current)
    var error by remember { mutableStateOf<String?>(null) }
    var confirmed by remember { mutableStateOf(false) } // a second tap before the screen leaves takes nothing
    Column(modifier = Modifier.fillMaxSize()) {
        // The balance is read when this composes, so it shows the amount before the debit.
        AuthHeader(title = "Review", subtitle = "Balance ${wallet.getFormattedBalance()}", onBackClick = onBackClick)
        Column(modifier = Modifier.padding(22.dp)) {
            // amount is shown exactly as it was passed in, without any reformatting.
            Text("৳ $amount", fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Text("To: $name")
            Text("Number: $recipient")
            Spacer(modifier = Modifier.height(20.dp))
            // For example, with a balance of 500, "200" is debited to 300 and the screen moves on.
            // "700" makes debit return false, leaves the balance alone and shows the error. The
            // type is stored as the transaction's type, and name as its title.
            Button(
                onClick = {
                    if (confirmed) return@Button
                    if (wallet.debit(amount.toDoubleOrNull() ?: 0.0, type, name, recipient)) { confirmed = true; onConfirmed() }
                    else error = "Insufficient balance"
                },
                enabled = !confirmed,
                colors = ButtonDefaults.buttonColors(containerColor = PrimaryOrange, contentColor = Color.White),
                modifier = Modifier.fillMaxWidth().height(52.dp)
            ) { Text("Confirm") }
            // The error stays shown until the screen leaves, because a later successful tap does
            // not clear it.
            error?.let { Text(it, color = Color(0xFFDC2626)) }
        }
    }
}
