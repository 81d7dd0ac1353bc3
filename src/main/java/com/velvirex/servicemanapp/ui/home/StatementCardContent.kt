/*
 * Draws the body of a statement card: a two-tab header, a month navigator and a row with start and
 * end balances. All state lives in the caller's MutableState holders. Tab taps and arrow clicks
 * write straight into them, and Compose then recomposes whatever reads them, this composable
 * included. activeTab picks which tab label gets the selected flag. selectedMonth is shown as it
 * is and changes only through shiftMonth, with a step of -1 or +1.
 */
package com.velvirex.servicemanapp.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvirex.servicemanapp.ui.theme.TextSecondary

/**
 * The ColumnScope receiver means this can only be called inside a Column. Both state holders
 * belong to the caller, so they need to be remembered there, or each recomposition would reset the
 * tab and the month.
 */
@Composable
fun ColumnScope.StatementCardContent(
    activeTab: MutableState<Int>,
    selectedMonth: MutableState<String>
) {
    Column(horizontalAlignment = Alignment.Start) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(50.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Each tab takes weight 1f, so the two labels split the 50.dp row evenly. The flag
            // compares activeTab against the tab's index, so only one label is marked while the
            // value is 0 or 1, and neither label is marked for any other value.
            TabLabel(Modifier.weight(1f), "Earning History", activeTab.value == 0) {
                activeTab.value = 0
            }
            TabLabel(Modifier.weight(1f), "Earning Summary", activeTab.value == 1) {
                activeTab.value = 1
            }
        }

        Column(
            Modifier.padding(vertical = 15.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 15.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Both arrows pass the state object itself to shiftMonth, with -1 for back and 1
                // for forward. The month text below reads selectedMonth.value, so it shows the new
                // month on the next recomposition without keeping any local copy.
                IconButton(onClick = { shiftMonth(selectedMonth, -1) }, modifier = Modifier.size(32.dp)) {
                    Icon(
                        Icons.Rounded.ArrowBack, null,
                        tint = Color(0xFF515151),
                        modifier = Modifier.size(22.dp)
                    )
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        selectedMonth.value,
                        color = Color(0xFF1F2937),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text("Last update 09:26pm 20/06/23", color = TextSecondary, fontSize = 12.sp)
                }
                IconButton(onClick = { shiftMonth(selectedMonth, 1) }, modifier = Modifier.size(32.dp)) {
                    Icon(
                        Icons.Rounded.ArrowForward,
                        null,
                        tint = Color(0xFF515151),
                        modifier = Modifier.size(22.dp)
                    )
                }
            }

            Spacer(Modifier.height(20.dp))

            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                BalanceInfo(
                    Modifier.weight(1f),
                    title = "Start Balance",
                    amount = "\u09f3 0.00"
                )
                Box(
                    Modifier
                        .width(1.dp)
                        .height(40.dp)
                        .background(Color(0xFFE5E7EB)))
                BalanceInfo(
                    Modifier.weight(1f),
                    title = "End Balance",
                    amount = "\u09f3 0.00"
                )
            }
        }
    }
}
