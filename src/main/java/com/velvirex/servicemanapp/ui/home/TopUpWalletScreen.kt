/*
 * Draws the wallet top-up screen, where the user picks one payment method and presses Continue to
 * pass it on through onContinue. A single remembered string, selectedMethod, drives every radio
 * row: each row compares it with its own fixed key to show as selected and writes that key when
 * tapped, so picking one clears the others. The blockchain option works in two steps, because the
 * bottom sheet must supply a CryptoItem before that option can become the method. SectionTitle,
 * CardItemRow and TopUpMethodItemRow are stateless rows that show whatever selection flag and
 * click callback the screen hands them.
 */
package com.velvirex.servicemanapp.ui.home

import android.app.Activity
import android.content.ContextWrapper
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import com.velvirex.servicemanapp.R
import com.velvirex.servicemanapp.models.CryptoItem
import com.velvirex.servicemanapp.ui.theme.PrimaryOrange
import com.velvirex.servicemanapp.ui.theme.TextSecondary

@Composable
fun TopUpWalletScreen(
    onBackClick: () -> Unit,
    onAddNewCardClick: () -> Unit,
    onContinue: (String) -> Unit
) {
    // The status bar is styled from the hosting Activity's window, which is only reachable through
    // the context of the current view.
    val view = LocalView.current
    // In edit mode (such as a layout preview) there is no real Activity window, so the status bar
    // code is skipped.
    if (!view.isInEditMode) {
        // SideEffect runs after each successful composition, so the white status bar is set again
        // on every recomposition of this screen.
        SideEffect {
            var context = view.context
            // The view's context may be wrapped in several ContextWrapper layers; unwrapping stops
            // at the first Activity. If none is found, the safe cast below yields null and nothing
            // changes.
            while (context is ContextWrapper && context !is Activity) {
                context = context.baseContext
            }
            (context as? Activity)?.window?.let { window ->
                window.statusBarColor = Color.White.toArgb()
                val wic = WindowCompat.getInsetsController(window, view)
                // Light status bars means dark icons, so they stay readable on the white
                // background set just above.
                wic.isAppearanceLightStatusBars = true
            }
        }
    }

    // An empty string means no method is chosen yet. Otherwise it holds the key of the tapped row,
    // and that key is what onContinue receives.
    var selectedMethod by remember { mutableStateOf("") }
    // While true, the crypto bottom sheet is composed. Both the blockchain row and its radio
    // button can set this flag.
    var showCryptoSheet by remember { mutableStateOf(false) }
    // This stays null until the sheet reports a pick. The blockchain row then takes its icon and
    // label from the chosen item.
    var selectedCrypto by remember { mutableStateOf<CryptoItem?>(null) }

    if (showCryptoSheet) {
        // Picking a currency sets both the crypto and the method, so the blockchain radio becomes
        // selected at once, without a second tap.
        CryptoSelectionBottomSheet(
            onDismiss = { showCryptoSheet = false },
            onCryptoSelected = {
                selectedCrypto = it
                selectedMethod = "Blockchain"
            }
        )
    }

    Scaffold(
        topBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(70.dp)
                    .background(Color.White)
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                TextButton(onClick = onBackClick) {
                    Icon(painterResource(R.drawable.ic_back), contentDescription = null, tint = Color.Black)
                    Text("Back", color = Color.Black)
                }
                // The weight(1f) lets the title fill the width left between the back button and
                // the trailing spacer, and the text is centred within that width.
                Text(
                    "Top Up Wallet",
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                    fontWeight = FontWeight.Bold,
                    color = Color.Black,
                    fontSize = 18.sp
                )
                Spacer(Modifier.width(32.dp))
            }
        },
        bottomBar = {
            Box(Modifier.fillMaxWidth().padding(20.dp)) {
                // Continue is enabled only when a method is chosen, and its colours follow the
                // same test. Example: at first selectedMethod is "", so the button is grey and
                // disabled; tapping the bank row makes it "Bank", so it turns orange and a press
                // calls onContinue("Bank").
                Button(
                    onClick = { onContinue(selectedMethod) },
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    enabled = selectedMethod.isNotEmpty(),
                    shape = RoundedCornerShape(28.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (selectedMethod.isNotEmpty()) PrimaryOrange else Color(0xFFE5E7EB),
                        contentColor = if (selectedMethod.isNotEmpty()) Color.White else Color(0xFF9CA3AF)
                    ),
                    elevation = ButtonDefaults.buttonElevation(defaultElevation = 2.dp)
                ) {
                    Text("Continue", fontWeight = FontWeight.Bold, fontSize = 16.sp)
                }
            }
        }
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .background(Color(0xFFF9FAFB))
                .padding(16.dp)
        ) {
            // Banking Channel
            SectionTitle("Banking Channel")
            // This row is selected when selectedMethod equals "Bank", and a tap writes "Bank". The
            // same compare-and-write pattern is repeated by every option below.
            TopUpMethodItemRow(
                "Bank",
                R.drawable.ic_bank,
                selectedMethod == "Bank",
                { selectedMethod = "Bank" }
            )

            Spacer(Modifier.height(24.dp))

            // Saved Cards
            SectionTitle("Saved Cards")
            // For the card rows, the selection key differs from the label shown. The key is what
            // onContinue receives, not the label.
            CardItemRow(
                "Master **** 1234",
                "Expires on 02/27",
                R.drawable.mastercard,
                selectedMethod == "MasterCard",
                { selectedMethod = "MasterCard" }
            )
            Spacer(Modifier.height(12.dp))
            CardItemRow(
                "Visa **** 1234",
                "Expires on 02/27",
                R.drawable.visa,
                selectedMethod == "VisaCard",
                { selectedMethod = "VisaCard" }
            )
            
            // This row only calls onAddNewCardClick and leaves selectedMethod unchanged.
            Row(
                modifier = Modifier
                    .clickable(onClick = onAddNewCardClick)
                    .padding(horizontal = 4.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    painterResource(id = R.drawable.ic_add_circle),
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = PrimaryOrange
                )
                Spacer(Modifier.width(10.dp))
                Text("Add New Card", color = PrimaryOrange, fontWeight = FontWeight.Bold, fontSize = 16.sp)
            }

            Spacer(Modifier.height(24.dp))

            // Mobile Financial Services
            SectionTitle("Mobile Financial Services")
            // For these three mobile financial service rows, the key is the same string as the
            // label on the row.
            TopUpMethodItemRow(
                "bKash",
                R.drawable.bkash,
                selectedMethod == "bKash",
                { selectedMethod = "bKash" }
            )
            Spacer(Modifier.height(12.dp))
            TopUpMethodItemRow(
                "Nagad",
                R.drawable.nagad,
                selectedMethod == "Nagad",
                { selectedMethod = "Nagad" }
            )
            Spacer(Modifier.height(12.dp))
            TopUpMethodItemRow(
                "Upay",
                R.drawable.upay,
                selectedMethod == "Upay",
                { selectedMethod = "Upay" }
            )

            Spacer(Modifier.height(24.dp))

            // Blockchain
            SectionTitle("Blockchain")
            // Tapping anywhere on the blockchain row opens the sheet instead of selecting the
            // method, so the user can always change currency and network.
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(64.dp)
                    .clip(RoundedCornerShape(32.dp))
                    .background(Color.White)
                    .clickable { showCryptoSheet = true }
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(Color(0xFFF3F4F6)),
                    contentAlignment = Alignment.Center
                ) {
                    // Until a currency is chosen, a default drawable is shown. Tint Unspecified
                    // keeps the icon's own colours.
                    Icon(
                        painterResource(id = selectedCrypto?.iconRes ?: R.drawable.ic_trust_wallet),
                        contentDescription = null,
                        modifier = Modifier.size(28.dp),
                        tint = Color.Unspecified
                    )
                }
                
                // Once a crypto is set, the label combines its symbol and network, for example
                // symbol "USDT" with network "TRC20" gives "USDT (TRC20)".
                val displayText = if (selectedCrypto != null) {
                    "${selectedCrypto?.symbol} (${selectedCrypto?.network})"
                } else {
                    "Select Currency & Network"
                }

                Text(
                    displayText,
                    Modifier
                        .padding(start = 16.dp)
                        .weight(1f),
                    color = Color(0xFF1F2937),
                    fontWeight = FontWeight.Bold,
                    fontSize = 15.sp
                )
                // Unlike the row itself, the radio only opens the sheet when no currency exists
                // yet. Otherwise it re-selects the blockchain method with the currency already
                // chosen.
                RadioButton(
                    selected = selectedMethod == "Blockchain",
                    onClick = {
                        // A currency must be picked before blockchain can be selected
                        if (selectedCrypto == null) {
                            showCryptoSheet = true
                        } else {
                            selectedMethod = "Blockchain"
                        }
                    },
                    colors = RadioButtonDefaults.colors(selectedColor = PrimaryOrange)
                )
                // The back drawable is rotated 270 degrees so it can be reused as the row's
                // trailing arrow.
                Icon(
                    painterResource(R.drawable.ic_back),
                    contentDescription = null,
                    modifier = Modifier
                        .size(20.dp)
                        .rotate(270f),
                    tint = PrimaryOrange
                )
            }

            Spacer(Modifier.height(32.dp))
        }
    }
}

/**
 * Draws the bold heading placed above each group of options, with 12dp of space underneath.
 */
@Composable
fun SectionTitle(title: String) {
    Text(
        title,
        modifier = Modifier.padding(bottom = 12.dp),
        color = Color(0xFF1F2937),
        fontWeight = FontWeight.Bold,
        fontSize = 16.sp
    )
}


/**
 * Draws a saved-card row. Tapping the row and tapping its radio call the same onClick. The
 * selected state comes entirely from the caller through isSelected, so the row keeps no state of
 * its own.
 */
@Composable
fun CardItemRow(name: String, subtitle: String, icon: Int, isSelected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(72.dp)
            .clip(RoundedCornerShape(36.dp))
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // ContentScale.Fit scales the card logo to fit inside the 40dp box without cropping it.
        Image(painterResource(icon), null, Modifier.size(40.dp), contentScale = ContentScale.Fit)
        // The weight(1f) gives the name and subtitle column all the width left over, which pushes
        // the radio button to the far end of the row.
        Column(Modifier
            .padding(start = 16.dp)
            .weight(1f)) {
            Text(name, color = Color.Black, fontWeight = FontWeight.Bold, fontSize = 15.sp)
            Text(subtitle, color = TextSecondary, fontSize = 13.sp)
        }
        RadioButton(isSelected, onClick, colors = RadioButtonDefaults.colors(selectedColor = PrimaryOrange))
    }
}

/**
 * Draws a single-line payment option row. Like CardItemRow, the row and its radio share onClick,
 * and selection is decided by the caller.
 */
@Composable
fun TopUpMethodItemRow(
    name: String,
    icon: Int,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(64.dp)
            .clip(RoundedCornerShape(32.dp))
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(Color(0xFFF3F4F6)),
            contentAlignment = Alignment.Center
        ) {
            // The logo is drawn as an Image, so it keeps its own colours, inside a 44dp grey
            // circle matching the blockchain row's icon box.
            Image(
                painter = painterResource(id = icon), 
                contentDescription = null, 
                modifier = Modifier.size(28.dp)
            )
        }
        Text(
            name,
            Modifier
                .padding(start = 16.dp)
                .weight(1f),
            color = Color.Black,
            fontWeight = FontWeight.Bold,
            fontSize = 15.sp
        )
        RadioButton(isSelected, onClick, colors = RadioButtonDefaults.colors(selectedColor = PrimaryOrange))
    }
}
