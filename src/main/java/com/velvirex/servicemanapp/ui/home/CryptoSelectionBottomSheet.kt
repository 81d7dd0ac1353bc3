/*
 * Shows a modal bottom sheet where the user picks one coin-and-network entry from a fixed,
 * hard-coded list. The sheet keeps two pieces of local state, the typed query and the selected
 * filter chip, and derives the visible list from both. CryptoFilterItem and CryptoFilterIcon draw
 * the chips and write into the filter state through their onClick lambdas. CryptoListItem draws
 * each row. Tapping a row reports the entry through onCryptoSelected and then calls onDismiss, so
 * the caller receives the choice before it is asked to close the sheet.
 */
package com.velvirex.servicemanapp.ui.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvirex.servicemanapp.R
import com.velvirex.servicemanapp.models.CryptoItem
import com.velvirex.servicemanapp.ui.theme.PrimaryOrange
import com.velvirex.servicemanapp.ui.theme.TextPrimary

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CryptoSelectionBottomSheet(
    onDismiss: () -> Unit,
    onCryptoSelected: (CryptoItem) -> Unit
) {
    // With skipPartiallyExpanded set to false, the sheet may rest half-open before it is dragged
    // to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)
    // The query and the filter live only inside this composable, so they start over as an empty
    // query and "All" each time the sheet enters composition.
    var searchQuery by remember { mutableStateOf("") }
    var selectedFilter by remember { mutableStateOf("All") }

    // The remember call has no keys, so the list is built once per composition of the sheet and
    // keeps the same instance across recompositions; for that reason it need not be a key of
    // filteredList below.
    val cryptoList = remember {
        listOf(
            CryptoItem("USD (USDT)", "USDT", "TRC20", R.drawable.ic_usdt, R.drawable.ic_tron, "$1.00", "0.00"),
            CryptoItem("USD (USDT)", "USDT", "ERC20", R.drawable.ic_usdt, R.drawable.ic_ethereum, "$1.00", "0.00"),
            CryptoItem("USD (USDT)", "USDT", "BEP20", R.drawable.ic_usdt, R.drawable.ic_bnb, "$1.00", "0.00"),
            CryptoItem("USD (USDT)", "USDT", "Polygon", R.drawable.ic_usdt, R.drawable.ic_verified_star, "$1.00", "0.00"),
            CryptoItem("USD (USDT)", "USDT", "Solana", R.drawable.ic_usdt, R.drawable.ic_solana, "$1.00", "0.00"),
            CryptoItem("USD (USDT)", "USDT", "Arbitrum", R.drawable.ic_usdt, R.drawable.ic_arbitrum, "$1.00", "0.00"),
            CryptoItem("USD (USDT)", "USDT", "Base", R.drawable.ic_usdt, R.drawable.ic_base, "$1.00", "0.00"),
            CryptoItem("USD (USDC)", "USDC", "ERC20", R.drawable.ic_usdc, R.drawable.ic_ethereum, "$1.00", "0.00"),
            CryptoItem("USD (USDC)", "USDC", "BEP20", R.drawable.ic_usdc, R.drawable.ic_bnb, "$1.00", "0.00"),
            CryptoItem("USD (USDC)", "USDC", "Polygon", R.drawable.ic_usdc, R.drawable.ic_verified_star, "$1.00", "0.00"),
            CryptoItem("USD (USDC)", "USDC", "Solana", R.drawable.ic_usdc, R.drawable.ic_solana, "$1.00", "0.00"),
            CryptoItem("USD (USDC)", "USDC", "Arbitrum", R.drawable.ic_usdc, R.drawable.ic_arbitrum, "$1.00", "0.00"),
            CryptoItem("USD (USDC)", "USDC", "Base", R.drawable.ic_usdc, R.drawable.ic_base, "$1.00", "0.00"),
            CryptoItem("Bitcoin", "BTC", "Native", R.drawable.ic_bitcoin, R.drawable.ic_bitcoin, "$94,000", "0.00"),
            CryptoItem("Bitcoin", "BTC", "BEP20", R.drawable.ic_bitcoin, R.drawable.ic_bnb, "$94,000", "0.00"),
            CryptoItem("Ethereum", "ETH", "Native", R.drawable.ic_ethereum, R.drawable.ic_ethereum, "$3,400", "0.00"),
            CryptoItem("Ethereum", "ETH", "BEP20", R.drawable.ic_ethereum, R.drawable.ic_bnb, "$3,400", "0.00"),
            CryptoItem("Ethereum", "ETH", "Arbitrum", R.drawable.ic_ethereum, R.drawable.ic_arbitrum, "$3,400", "0.00"),
            CryptoItem("Ethereum", "ETH", "Base", R.drawable.ic_ethereum, R.drawable.ic_base, "$3,400", "0.00"),
            CryptoItem("Binance Coin", "BNB", "BEP20", R.drawable.ic_bnb, R.drawable.ic_bnb, "$580", "0.00"),
            CryptoItem("TRON", "TRX", "TRC20", R.drawable.ic_tron, R.drawable.ic_tron, "$0.14", "0.00"),
            CryptoItem("Solana", "SOL", "Native", R.drawable.ic_solana, R.drawable.ic_solana, "$145", "0.00")
        )
    }

    // This recomputes only when the query or the filter changes. Example: with filter "ETH" and
    // query "base", the Ethereum, USDT and USDC rows on Base all pass the search, but only the
    // Ethereum one passes the filter, so one row is shown.
    val filteredList = remember(searchQuery, selectedFilter) {
        cryptoList.filter {
            // The search is a case-insensitive substring match on name, symbol or network.
            // String.contains returns true for an empty query, so the initial state matches every
            // entry.
            val matchesSearch = it.name.contains(searchQuery, ignoreCase = true) || 
                               it.symbol.contains(searchQuery, ignoreCase = true) || 
                               it.network.contains(searchQuery, ignoreCase = true)
            
            // The filter string must equal one of the chip labels below. Any label without its own
            // branch falls to else and is compared with the symbol, so a new chip for another
            // symbol works without a new branch.
            val matchesFilter = when (selectedFilter) {
                "All" -> true
                "BTC" -> it.symbol.equals("BTC", ignoreCase = true)
                "ETH" -> it.symbol.equals("ETH", ignoreCase = true)
                "SOL" -> it.symbol.equals("SOL", ignoreCase = true)
                "BNB" -> it.symbol.equals("BNB", ignoreCase = true)
                "TRX" -> it.symbol.equals("TRX", ignoreCase = true)
                "USDT" -> it.symbol.equals("USDT", ignoreCase = true)
                "USDC" -> it.symbol.equals("USDC", ignoreCase = true)
                "ARB" -> it.network.contains("Arbitrum", ignoreCase = true)
                "BASE" -> it.network.contains("Base", ignoreCase = true)
                else -> it.symbol.equals(selectedFilter, ignoreCase = true)
            }
            // An entry is shown only if it passes both tests, so the search narrows within the
            // chosen chip and never widens past it.
            matchesSearch && matchesFilter
        }
    }


    // Dismissal by swipe or outside tap goes straight to the caller's onDismiss; the sheet itself
    // does not track whether it is open.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Color.White,
        dragHandle = { BottomSheetDefaults.DragHandle() }
    ) {
        // The bottom padding keeps the last row clear of the sheet's lower edge.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp)
        ) {
            Text(
                text = "Select Crypto",
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(bottom = 16.dp),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                color = TextPrimary
            )

            // Search Bar
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                modifier = Modifier.fillMaxWidth().height(56.dp),
                placeholder = { Text("Search crypto", color = Color.Gray) },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = Color.Gray) },
                shape = RoundedCornerShape(28.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = Color.Transparent,
                    unfocusedBorderColor = Color.Transparent
                )
            )


            // This spacer and the one after the chip row give the same 16dp gap above and below
            // the filters.
            Spacer(modifier = Modifier.height(16.dp))

            // Filter Row
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // "All" uses the text-only chip, since it has no icon; every other chip pairs an
                // icon with a label.
                CryptoFilterItem(
                    label = "All",
                    isSelected = selectedFilter == "All",
                    onClick = { selectedFilter = "All" }
                )
                // Each chip compares and assigns the same string literal. A chip whose label does
                // not match a branch in the filter above falls to the symbol comparison.
                CryptoFilterIcon(
                    icon = R.drawable.ic_bitcoin,
                    label = "BTC",
                    isSelected = selectedFilter == "BTC",
                    onClick = { selectedFilter = "BTC" }
                )
                CryptoFilterIcon(
                    icon = R.drawable.ic_ethereum,
                    label = "ETH",
                    isSelected = selectedFilter == "ETH",
                    onClick = { selectedFilter = "ETH" }
                )
                CryptoFilterIcon(
                    icon = R.drawable.ic_solana,
                    label = "SOL",
                    isSelected = selectedFilter == "SOL",
                    onClick = { selectedFilter = "SOL" }
                )
                CryptoFilterIcon(
                    icon = R.drawable.ic_bnb,
                    label = "BNB",
                    isSelected = selectedFilter == "BNB",
                    onClick = { selectedFilter = "BNB" }
                )
                CryptoFilterIcon(
                    icon = R.drawable.ic_tron,
                    label = "TRX",
                    isSelected = selectedFilter == "TRX",
                    onClick = { selectedFilter = "TRX" }
                )
                CryptoFilterIcon(
                    icon = R.drawable.ic_arbitrum,
                    label = "ARB",
                    isSelected = selectedFilter == "ARB",
                    onClick = { selectedFilter = "ARB" }
                )
                CryptoFilterIcon(
                    icon = R.drawable.ic_base,
                    label = "BASE",
                    isSelected = selectedFilter == "BASE",
                    onClick = { selectedFilter = "BASE" }
                )
                CryptoFilterIcon(
                    icon = R.drawable.ic_usdt,
                    label = "USDT",
                    isSelected = selectedFilter == "USDT",
                    onClick = { selectedFilter = "USDT" }
                )
                CryptoFilterIcon(
                    icon = R.drawable.ic_usdc,
                    label = "USDC",
                    isSelected = selectedFilter == "USDC",
                    onClick = { selectedFilter = "USDC" }
                )
            }

            Spacer(modifier = Modifier.height(16.dp))

            // weight with fill = false lets the list take only the height it needs, up to the
            // space left in the sheet. The title, search field and chips then stay in place while
            // a long list scrolls, and a short list does not stretch.
            LazyColumn(
                modifier = Modifier.weight(1f, fill = false)
            ) {
                // Selection comes before dismissal, so the caller holds the chosen entry by the
                // time it closes the sheet.
                items(filteredList) { crypto ->
                    CryptoListItem(
                        crypto = crypto,
                        onClick = {
                            onCryptoSelected(crypto)
                            onDismiss()
                        }
                    )
                }
            }
        }
    }
}

/**
 * Draws a 40dp circular text chip. The selected state uses a light orange fill, an orange border
 * and orange text; the unselected state uses grey fill and border.
 */
@Composable
fun CryptoFilterItem(label: String, isSelected: Boolean, onClick: () -> Unit) {
    // clip comes before background and clickable, so both the fill and the touch ripple take the
    // circle shape instead of a square.
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(if (isSelected) PrimaryOrange.copy(alpha = 0.1f) else Color(0xFFF3F4F6))
            .border(1.dp, if (isSelected) PrimaryOrange else Color(0xFFE5E7EB), CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The label is centred inside a 40dp circle, so only short labels such as "All" fit
        // without clipping.
        Text(
            text = label,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            color = if (isSelected) PrimaryOrange else TextPrimary
        )
    }
}

/**
 * Same selection styling as CryptoFilterItem, but the circle holds an image and the label sits
 * beneath it. Unselected, the fill is white rather than grey.
 */
@Composable
fun CryptoFilterIcon(icon: Int, label: String, isSelected: Boolean, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // padding comes after clickable, so the whole 40dp circle takes taps while the image is
        // inset by 8dp on each side.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(if (isSelected) PrimaryOrange.copy(alpha = 0.1f) else Color.White)
                .border(1.dp, if (isSelected) PrimaryOrange else Color(0xFFE5E7EB), CircleShape)
                .clickable(onClick = onClick)
                .padding(8.dp),
            contentAlignment = Alignment.Center
        ) {
            // fillMaxSize fills the space left after padding, which is 24dp, so every icon is
            // drawn at that size whatever the size of its resource.
            Image(
                painter = painterResource(id = icon),
                contentDescription = null,
                modifier = Modifier.fillMaxSize()
            )
        }
        // Only the label's colour changes with selection; its size stays 10sp.
        Text(label, fontSize = 10.sp, color = if (isSelected) PrimaryOrange else TextPrimary)
    }
}

/**
 * Draws one selectable row: the coin icon in a grey circle, the name with the network under it,
 * and two right-aligned values.
 */
@Composable
fun CryptoListItem(
    crypto: CryptoItem,
    onClick: () -> Unit
) {
    // The whole row, including its vertical padding, is one tap target because clickable comes
    // before padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The background circle is 40dp and the image inside it is 24dp, which matches the visual
        // size of the filter icons.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(Color(0xFFF3F4F6)),
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(id = crypto.iconRes),
                contentDescription = null,
                modifier = Modifier.size(24.dp)
            )
        }

        // weight(1f) makes this column take all the free width, which pushes the values column to
        // the right edge and truncates long names before it.
        Column(modifier = Modifier.padding(start = 12.dp).weight(1f)) {
            Text(crypto.name, fontWeight = FontWeight.Bold, fontSize = 15.sp, color = Color.Black)
            Text(crypto.network, fontSize = 12.sp, color = Color.Gray)
        }

        // Alignment.End lines up the two values on the right edge, with balanceCrypto in bold
        // above balanceUsd in grey.
        Column(horizontalAlignment = Alignment.End) {
            Text(crypto.balanceCrypto, fontWeight = FontWeight.Bold, color = Color.Black)
            Text(crypto.balanceUsd, fontSize = 12.sp, color = Color.Gray)
        }
    }
}
