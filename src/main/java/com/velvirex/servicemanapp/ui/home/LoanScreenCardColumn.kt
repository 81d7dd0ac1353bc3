/*
 * Builds a scrollable loan screen that lists the loan offers collected from WalletViewModel and
 * adds a card where the user picks a loan purpose, amount and duration. LoanScreen owns the three
 * chosen values and passes them down as mutable state. LoanScreenCardColumn both displays and
 * writes that state, so a dropdown choice or slider drag updates the caller's values and triggers
 * recomposition. The dropdown's open flag is the only state kept inside the card column itself.
 */
package com.velvirex.servicemanapp.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.velvirex.servicemanapp.ui.auth.AuthHeader
import com.velvirex.servicemanapp.ui.theme.PrimaryOrange

/** Loans: the wallet's loan offers, and a loan's purpose, amount and duration. */
@Composable
fun LoanScreen(onBackClick: () -> Unit, viewModel: WalletViewModel = viewModel()) {
    // collectAsState recomposes the screen whenever loanOffers holds a new list; an empty list
    // simply renders no offer cards above the input card.
    val offers by viewModel.loanOffers.collectAsState()
    // These defaults line up with the controls below: the first dropdown option, the amount
    // slider's lower bound of 5000 and a month count inside 1 to 24. Plain remember keeps them
    // across recompositions but not across configuration changes.
    val selectedPurpose = remember { mutableStateOf("Debt Consolidation") }
    val amount = remember { mutableFloatStateOf(5000f) }
    val months = remember { mutableFloatStateOf(12f) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        AuthHeader(title = "Loan", subtitle = "Loan offers for you", onBackClick = onBackClick)
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // One card is drawn per offer, in list order.
            offers.forEach { MerchantLoanOfferCard(loan = it) }
            // Card's content lambda runs in a ColumnScope, which is what lets the private
            // ColumnScope extension below be called here.
            Card { LoanScreenCardColumn(selectedPurpose, amount, months) }
        }
    }
}

/**
 * The state holders belong to the caller, so every write made here is what LoanScreen reads back
 * on its next recomposition.
 */
@Composable
private fun ColumnScope.LoanScreenCardColumn(
    selectedPurpose: MutableState<String>,
    amount: MutableFloatState,
    months: MutableFloatState
) {
    Column(modifier = Modifier.padding(20.dp)) {
        // Purpose Dropdown
        Text(
            "Loan Purpose",
            color = Color.Black,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(8.dp))

        // Starts closed and is local to this card, so opening the menu does not recompose
        // LoanScreen.
        var expanded by remember { mutableStateOf(false) }
        // Wrapping the trigger row and the menu in one Box makes the DropdownMenu anchor to the
        // row's position.
        Box(
            contentAlignment = Alignment.TopStart,
            modifier = Modifier
                .fillMaxWidth()
        ) {
            // The clickable toggle means tapping the row while the menu is open closes it again.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFF3F4F6))
                    .clickable { expanded = !expanded }
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(selectedPurpose.value, color = Color.Black)
                Icon(
                    imageVector = Icons.Default.ArrowDropDown,
                    contentDescription = null
                )
            }

            // Dismissing by tapping outside or pressing back only closes the menu and leaves the
            // selected purpose unchanged.
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false },
            ) {
                // Choosing an option stores its text as the purpose and closes the menu;
                // re-choosing the current option changes nothing visible.
                listOf(
                    "Debt Consolidation",
                    "Home Improvement",
                    "Medical Expenses",
                    "Education"
                ).forEach { p ->
                    DropdownMenuItem(
                        text = { Text(p) },
                        onClick = {
                            selectedPurpose.value = p
                            expanded = false
                        }
                    )
                }
            }
        }

        Spacer(Modifier.height(20.dp))

        // Amount Slider
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                "Loan Amount",
                color = Color.Black,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
            // toInt truncates, so a slider value of 12345.9 is shown as ৳12345.
            Text(
                text = "৳${amount.value.toInt()}",
                color = Color.Black,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // With no steps set the slider is continuous, so amount holds fractional values anywhere
        // from 5000 to 50000.
        Slider(
            value = amount.value,
            onValueChange = { amount.value = it },
            valueRange = 5000f..50000f,
            colors = SliderDefaults.colors(
                thumbColor = PrimaryOrange,
                activeTrackColor = PrimaryOrange
            )
        )

        Spacer(Modifier.height(20.dp))

        // Duration Slider
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                "Duration (Months)",
                color = Color.Black,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "${months.value.toInt()} Months",
                color = Color.Black,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // Also continuous: a value of 12.7 displays as "12 Months", and "24 Months" appears only
        // when the thumb reaches the top of the range.
        Slider(
            value = months.value,
            onValueChange = { months.value = it },
            valueRange = 1f..24f,
            colors = SliderDefaults.colors(
                thumbColor = PrimaryOrange,
                activeTrackColor = PrimaryOrange
            )
        )
    }
}
