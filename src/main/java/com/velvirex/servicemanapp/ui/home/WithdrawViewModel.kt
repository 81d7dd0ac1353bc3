/*
 * Holds the withdraw screen's form state: Compose state for the tab, amount, recipient, chosen
 * operator and crypto, plus StateFlows for the balance and a fixed list of recent recipients. Tab
 * changes, crypto picks and updateOperator all rewrite the operator name and logo, so the last
 * call wins. The balance StateFlow is set once at construction, while getFormattedBalance reads
 * WalletManager fresh on each call.
 */
package com.velvirex.servicemanapp.ui.home

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import com.velvirex.servicemanapp.R
import com.velvirex.servicemanapp.models.CryptoItem
import com.velvirex.servicemanapp.models.Transaction
import com.velvirex.servicemanapp.utils.WalletManager
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class WithdrawViewModel(application: Application) : AndroidViewModel(application) {
    private val walletManager = WalletManager.getInstance(application)

    var selectedTab by mutableStateOf(1)
    var amount by mutableStateOf("")
    var recipient by mutableStateOf("")
    var selectedOperatorName by mutableStateOf("Bkash")
    var selectedOperatorLogo by mutableStateOf(R.drawable.bkash)
    var selectedCrypto by mutableStateOf<CryptoItem?>(null)

    /**
     * This value is set once at construction and nothing here updates it afterwards, unlike
     * getFormattedBalance.
     */
    private val _balance = MutableStateFlow(walletManager.getFormattedBalance())
    val balance: StateFlow<String> = _balance

    private val _recentRecipients = MutableStateFlow<List<Transaction>>(emptyList())
    val recentRecipients: StateFlow<List<Transaction>> = _recentRecipients

    init {
        loadRecentRecipients()
    }

    private fun loadRecentRecipients() {
        // As built here, each Transaction carries the recipient's name in amount and the phone in
        // number.
        _recentRecipients.value = listOf(
            Transaction(description = "Send Money", amount = "John Doe", number = "01712345678"),
            Transaction(description = "Withdraw", amount = "Jane Smith", number = "01887654321")
        )
    }

    fun updateTab(index: Int) {
        selectedTab = index
        // Any index other than 1, 2 or 3 changes only selectedTab and leaves the operator as it
        // was. Tab 3 falls back to "USDT (TRC20)" and its icon until a crypto is chosen.
        when(index) {
            1 -> {
                selectedOperatorName = "Bkash"
                selectedOperatorLogo = R.drawable.bkash
            }
            2 -> {
                selectedOperatorName = "Select Bank"
                selectedOperatorLogo = R.drawable.ic_bank
            }
            3 -> {
                selectedOperatorName = selectedCrypto?.let { "${it.symbol} (${it.network})" } ?: "USDT (TRC20)"
                selectedOperatorLogo = selectedCrypto?.iconRes ?: R.drawable.ic_usdt
            }
        }
    }

    /**
     * The crypto is stored so that a later switch back to tab 3 restores its name and logo.
     */
    fun onCryptoSelected(crypto: CryptoItem) {
        selectedCrypto = crypto
        selectedOperatorName = "${crypto.symbol} (${crypto.network})"
        selectedOperatorLogo = crypto.iconRes
    }

    fun onAmountChange(value: String) {
        amount = value
    }

    fun onRecipientChange(value: String) {
        recipient = value
    }

    fun updateOperator(name: String, logo: Int) {
        selectedOperatorName = name
        selectedOperatorLogo = logo
    }

    fun getFormattedBalance(): String {
        return if (selectedTab == 3) {
            // USD conversion at a fixed rate
            val exchangeRate = 125.5f
            // For example, a balance of 1255 divided by 125.5 gives 10, which formats as "$
            // 10.00". Locale.US keeps comma grouping and a dot decimal on any device.
            val usdBalance = walletManager.getBalance() / exchangeRate
            String.format(Locale.US, "$ %,.2f", usdBalance)
        } else {
            walletManager.getFormattedBalance()
        }
    }
}
