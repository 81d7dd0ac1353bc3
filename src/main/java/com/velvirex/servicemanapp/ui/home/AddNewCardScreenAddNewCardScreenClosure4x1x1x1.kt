package com.velvirex.servicemanapp.ui.home

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class AddNewCardScreenAddNewCardScreenClosure4x1x1x1(
    private val selectedCardType: MutableState<String>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyRow: LazyListScope) {
        val cardTypes = listOf(
            "Visa" to com.velvirex.servicemanapp.R.drawable.visa,
            "Mastercard" to com.velvirex.servicemanapp.R.drawable.mastercard,
            "Amex" to com.velvirex.servicemanapp.R.drawable.american_express,
            "Nexus" to com.velvirex.servicemanapp.R.drawable.nexus_pay,
            "UnionPay" to com.velvirex.servicemanapp.R.drawable.unionpay
        )
        lazyRow.items(cardTypes) { cardType ->
            CardTypeItem(
                    logoRes = cardType.second,
                    isSelected = selectedCardType.value == cardType.first,
                    onClick = remember(cardType) { { selectedCardType.value = cardType.first } }
                )
        }
    }
}
