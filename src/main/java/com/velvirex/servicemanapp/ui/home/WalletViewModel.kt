package com.velvirex.servicemanapp.ui.home

import androidx.lifecycle.ViewModel
import com.velvirex.servicemanapp.models.LoanOffer
import com.velvirex.servicemanapp.models.VirtualCard
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class WalletViewModel : ViewModel() {
    private val _cards = MutableStateFlow<List<VirtualCard>>(emptyList())
    val cards: StateFlow<List<VirtualCard>> = _cards

    private val _loanOffers = MutableStateFlow<List<LoanOffer>>(emptyList())
    val loanOffers: StateFlow<List<LoanOffer>> = _loanOffers


    init {
        loadData()
    }

    private fun loadData() {
        _cards.value = listOf(
            VirtualCard("PLATINUM", "৳ 1,250.50", "8821", "12/28", "123", 0),
            VirtualCard("GOLD", "৳ 5,000.00", "1234", "06/27", "456", 0)
        )
        _loanOffers.value = listOf(
            LoanOffer("Merchant Business Loan", "৳ 2,500", "5%", "30 Days", "Recommended"),
            LoanOffer("Quick Cash", "৳ 500", "0%", "7 Days", "No Interest")
        )
    }
}
