/*
 * Shows the add-card form. AddNewCardScreen keeps each field in its own remembered state and hands
 * that state to a small handler class, which serves as the field's change callback. CardTypeItems
 * draws the selectable tiles through CardTypeItem. The bottom button calls onCardAdded without
 * passing any of the entered values, so the receiver gets no card data from this code.
 */
package com.velvirex.servicemanapp.ui.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvirex.servicemanapp.ui.auth.AuthHeader
import com.velvirex.servicemanapp.ui.theme.PrimaryOrange

/** Add a card: its type, holder, number, pin, expiry and CVV. */
@Composable
fun AddNewCardScreen(onBackClick: () -> Unit, onCardAdded: () -> Unit) {
    // Starts on "Visa", the first tile in CardTypeItems, so that tile is highlighted on first
    // show; like the other fields, it lasts only as long as this composition.
    val selectedCardType = remember { mutableStateOf("Visa") }
    val holderName = remember { mutableStateOf("") }
    val cardNumber = remember { mutableStateOf("") }
    val pin = remember { mutableStateOf("") }
    val expiryDate = remember { mutableStateOf("") }
    val cvv = remember { mutableStateOf("") }
    val saveCard = remember { mutableStateOf(false) }
    Scaffold(
        topBar = { AuthHeader(title = "Add New Card", subtitle = "Card details", onBackClick = onBackClick) },
        bottomBar = { AddNewCardBottomBar(onCardAdded)() }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The tile row shares selectedCardType with CardTypeItems, which writes it when a tile
            // is tapped.
            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp), content = CardTypeItems(selectedCardType))
            // Each field shows its state's value and changes through a handler built from that
            // same state; these fields set no keyboard type or visual masking.
            OutlinedTextField(holderName.value, SetHolderName(holderName), Modifier.fillMaxWidth(), label = { Text("Card Holder Name") })
            OutlinedTextField(cardNumber.value, SetCardNumber(cardNumber), Modifier.fillMaxWidth(), label = { Text("Card Number") })
            OutlinedTextField(pin.value, SetCardPin(pin), Modifier.fillMaxWidth(), label = { Text("PIN") })
            // Expiry and CVV split the row equally, since each column has weight 1.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Column(Modifier.weight(1f)) {
                    OutlinedTextField(expiryDate.value, SetExpiryDate(expiryDate), label = { Text("MM/YY") })
                }
                Column(Modifier.weight(1f)) {
                    OutlinedTextField(cvv.value, SetCvv(cvv), label = { Text("CVV") })
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(saveCard.value, SetSaveCard(saveCard))
                Text("Save card")
            }
        }
    }
}

/**
 * Draws one card-type tile: a white rounded box with the logo above the name. A selected tile gets
 * a 2 dp orange border and the others a 1 dp light grey one, and the whole tile is clickable.
 */
@Composable
fun CardTypeItem(name: String, logoRes: Int, isSelected: Boolean, onClick: () -> Unit) {
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = Color.White,
        border = BorderStroke(if (isSelected) 2.dp else 1.dp, if (isSelected) PrimaryOrange else Color(0xFFE5E7EB)),
        modifier = Modifier.clickable(onClick = onClick)
    ) {
        Column(Modifier.padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The logo has no content description, because the name below it already labels the
            // tile.
            Image(painterResource(logoRes), null, Modifier.size(48.dp, 32.dp))
            Text(name, fontSize = 11.sp)
        }
    }
}
