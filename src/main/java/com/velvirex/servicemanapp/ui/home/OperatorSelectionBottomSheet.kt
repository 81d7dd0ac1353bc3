/*
 * Shows a bottom sheet with one tappable row per payment operator: bKash, Nagad and Upay. Each
 * row's click handler is built from both caller callbacks, one per operator, by the matching
 * Select helper.
 */
package com.velvirex.servicemanapp.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.velvirex.servicemanapp.R

/** Picks the mobile financial service to withdraw to. */
@Composable
fun OperatorSelectionBottomSheet(onDismiss: () -> Unit, onOperatorSelected: (String, Int) -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Color.White) {
        Column(modifier = Modifier.padding(bottom = 24.dp)) {
            Text("Select Operator", modifier = Modifier.padding(16.dp))
            // The rows appear in this fixed order, and each passes its name, its drawable logo and
            // its own handler.
            OperatorRow("bKash", R.drawable.bkash, SelectBkashOperator(onOperatorSelected, onDismiss))
            OperatorRow("Nagad", R.drawable.nagad, SelectNagadOperator(onOperatorSelected, onDismiss))
            OperatorRow("Upay", R.drawable.upay, SelectUpayOperator(onOperatorSelected, onDismiss))
        }
    }
}

@Composable
private fun OperatorRow(name: String, logo: Int, onClick: () -> Unit) {
    // clickable comes before padding, so the whole padded row is the touch target.
    Row(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        // Tint Unspecified keeps the logo's own colors; there is no content description because
        // the name text sits beside the logo.
        Icon(painterResource(logo), contentDescription = null, tint = Color.Unspecified, modifier = Modifier.size(32.dp))
        Spacer(Modifier.width(12.dp))
        Text(name)
    }
}
