/*
 * Fills the add-card screen's LazyRow with five card-type tiles, each drawn by CardTypeItem. A
 * tile shows as selected when selectedCardType equals its name, and tapping it writes that name,
 * which recomposes the row. Each click lambda is remembered per pair, so it is not rebuilt on
 * recomposition.
 */
package com.velvirex.servicemanapp.ui.home

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.velvirex.servicemanapp.R

internal class CardTypeItems(
    private val selectedCardType: MutableState<String>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyRow: LazyListScope) {
        val cardTypes = listOf(
            "Visa" to R.drawable.visa,
            "Mastercard" to R.drawable.mastercard,
            "Amex" to R.drawable.american_express,
            "Nexus" to R.drawable.nexus_pay,
            "UnionPay" to R.drawable.unionpay
        )
        lazyRow.items(cardTypes) { cardType ->
            CardTypeItem(
                    name = cardType.first,
                    logoRes = cardType.second,
                    isSelected = selectedCardType.value == cardType.first,
                    onClick = remember(cardType) { { selectedCardType.value = cardType.first } }
                )
        }
    }
}
