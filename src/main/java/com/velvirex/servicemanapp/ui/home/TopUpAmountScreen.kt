/*
 * Collects a top-up amount as a string kept in one MutableState, which the text field, the keypad
 * and the Top Up button all share through handlers built around that state. The header names the
 * chosen method. The button is enabled only when the amount is not empty.
 */
package com.velvirex.servicemanapp.ui.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvirex.servicemanapp.ui.auth.AuthHeader
import com.velvirex.servicemanapp.ui.components.VastButton
import com.velvirex.servicemanapp.ui.components.VastKeypad

/** The top-up's amount step, on the keypad. */
@Composable
fun TopUpAmountScreen(method: String, onBackClick: () -> Unit, onNext: (String) -> Unit) {
    // The state object itself, not a delegated var, is kept here so the same instance can be
    // handed to each handler below, and they all read and write one value.
    val amount = remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize()) {
        AuthHeader(title = "Top Up", subtitle = "Add money by $method", onBackClick = onBackClick)
        Column(Modifier.padding(22.dp)) {
            OutlinedTextField(amount.value, SetAmount(amount), label = { Text("Amount") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            VastKeypad(onDigitClick = AppendDigit(amount), onDeleteClick = RemoveLastDigit(amount), onSubmitClick = SubmitNonEmptyAmount(onNext, amount))
            // enabled is read from amount.value on each recomposition, so clearing the last digit
            // disables the button again.
            VastButton("Top Up", SubmitAmount(onNext, amount), Modifier.padding(top = 16.dp), enabled = amount.value.isNotEmpty())
        }
    }
}
