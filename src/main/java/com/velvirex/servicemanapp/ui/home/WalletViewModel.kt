/*
 * Publishes two read-only lists, virtual cards and loan offers, as StateFlows that start empty and
 * are filled when the view model is built. The card balance is read from the WalletManager
 * singleton on each loadData call, so calling it again refreshes the cards. The loan offers are
 * fixed literals.
 */
package com.velvirex.servicemanapp.ui.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.velvirex.servicemanapp.models.LoanOffer
import com.velvirex.servicemanapp.models.VirtualCard
import com.velvirex.servicemanapp.utils.WalletManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class WalletViewModel(application: Application) : AndroidViewModel(application) {
    private val _cards = MutableStateFlow<List<VirtualCard>>(emptyList())
    val cards: StateFlow<List<VirtualCard>> = _cards

    private val _loanOffers = MutableStateFlow<List<LoanOffer>>(emptyList())
    val loanOffers: StateFlow<List<LoanOffer>> = _loanOffers


    init {
        loadData()
    }

    /** Every card shows the wallet's one balance, as VirtualCardAdapter does. */
    fun loadData() {
        // The balance is read once and shared by both cards, so a later balance change shows only
        // after loadData runs again.
        val balance = WalletManager.getInstance(getApplication()).getFormattedBalance()
        _cards.value = listOf(
            VirtualCard("PLATINUM", balance, "8821", "12/28", "123", 0),
            VirtualCard("GOLD", balance, "1234", "06/27", "456", 0)
        )
        _loanOffers.value = listOf(
            LoanOffer("Merchant Business Loan", "৳ 2,500", "5%", "30 Days", "Recommended"),
            LoanOffer("Quick Cash", "৳ 500", "0%", "7 Days", "No Interest")
        )
    }
}
