package com.velvirex.servicemanapp.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvirex.servicemanapp.models.Transaction
import com.velvirex.servicemanapp.ui.auth.AuthHeader
import com.velvirex.servicemanapp.ui.theme.PrimaryOrange
import com.velvirex.servicemanapp.ui.theme.TextSecondary
import com.velvirex.servicemanapp.utils.WalletManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * A getter gives a fresh formatter on each use, because SimpleDateFormat is not thread-safe.
 * Locale.US keeps English month names, so parse and format round-trip whatever the device
 * language.
 */
private val monthFormat get() = SimpleDateFormat("MMMM yyyy", Locale.US)

/** Moves the statement's month by the given number of months. */
internal fun shiftMonth(selectedMonth: MutableState<String>, by: Int) {
    // A month text not in "MMMM yyyy" form makes the !! throw. Calendar carries the year, so
    // January minus one becomes December of the previous year.
    val calendar = Calendar.getInstance().apply { time = monthFormat.parse(selectedMonth.value)!!; add(Calendar.MONTH, by) }
    selectedMonth.value = monthFormat.format(calendar.time)
}

/** The wallet's statement: each transaction of the month (history) or the month's total by kind (summary). */
@Composable
fun StatementScreen(onBackClick: () -> Unit) {
    val activeTab = remember { mutableStateOf(0) }
    // The statement opens on the current month.
    val selectedMonth = remember { mutableStateOf(monthFormat.format(Date())) }
    val wallet = WalletManager.getInstance(LocalContext.current)
    // Turns "March 2024" into "2024-03". Transactions match when their timestamp begins with that
    // prefix.
    val month = SimpleDateFormat("yyyy-MM", Locale.US).format(monthFormat.parse(selectedMonth.value)!!)
    // Transactions with a null timestamp never match any month.
    val ofMonth = wallet.getTransactions().filter { it.timestamp?.startsWith(month) == true }
    // Summary: one row per transaction type, with its count and summed amount.
    val shown = if (activeTab.value == 0) ofMonth else ofMonth.groupBy { it.type }.map { (type, list) ->
        // debits keep their minus sign; an amount without digits counts as nothing
        val total = list.sumOf { t -> t.amount.orEmpty().filter { it.isDigit() || it == '.' || it == '-' }.toDoubleOrNull() ?: 0.0 }
        // The sign goes before the currency symbol, with thousands grouping. For example,
        // "-1,200.50" plus "200" gives a total of -1000.5, shown as a minus, the symbol and
        // "1,000.50".
        Transaction(type = type, title = type, description = "${list.size} transactions", amount = String.format(Locale.US, "%s৳ %,.2f", if (total < 0) "-" else "", Math.abs(total)))
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        AuthHeader(title = "Statement", subtitle = "Balance ${wallet.getFormattedBalance()}", onBackClick = onBackClick)
        Card(Modifier.padding(16.dp)) { StatementCardContent(activeTab, selectedMonth) }
        // Shows the month's transactions or the per-type totals, depending on the active tab.
        Column(Modifier.padding(horizontal = 16.dp)) { with(StatementTransactionsContent(shown)) { Content() } }
    }
}

@Composable
fun TabLabel(modifier: Modifier, text: String, selected: Boolean, onClick: () -> Unit) {
    // fillMaxSize fills the 50dp tab row, so the whole half-width area is tappable.
    Box(modifier.fillMaxSize().clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        Text(text, color = if (selected) PrimaryOrange else TextSecondary, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
    }
}

@Composable
fun BalanceInfo(modifier: Modifier, title: String, amount: String) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, color = TextSecondary, fontSize = 12.sp)
        Text(amount, color = Color(0xFF1F2937), fontWeight = FontWeight.Bold)
    }
}

@Composable
fun TransactionItemRow(transaction: Transaction) {
    Row(Modifier.fillMaxWidth().height(64.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(transaction.title.orEmpty(), fontWeight = FontWeight.Bold)
            // Missing parts are skipped, and the timestamp is cut to its first 10 characters.
            Text(listOfNotNull(transaction.description, transaction.number, transaction.timestamp?.take(10)).joinToString(" · "), color = TextSecondary, fontSize = 12.sp)
        }
        Text(transaction.amount.orEmpty(), fontWeight = FontWeight.Bold)
    }
}
