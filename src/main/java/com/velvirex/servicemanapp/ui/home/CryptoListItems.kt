/*
 * Lists each crypto in filteredList through CryptoListItem; the row's lambda reports that crypto
 * to onCryptoSelected and then calls onDismiss, in that order. An empty list yields no rows.
 */
package com.velvirex.servicemanapp.ui.home

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

import com.velvirex.servicemanapp.models.CryptoItem

internal class CryptoListItems(
    private val filteredList: List<CryptoItem>,
    private val onCryptoSelected: (CryptoItem) -> Unit,
    private val onDismiss: () -> Unit
) : (LazyListScope) -> Unit {
    override operator fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.items(filteredList) { crypto ->
            CryptoListItem(crypto) {
                onCryptoSelected(crypto)
                onDismiss()
            }
        }
    }
}
