/*
 * Renders a list of transactions inside a vertically padded column, or shows a centered gray
 * message when the list is empty. The list is fixed when the class is built, so showing other data
 * needs a new instance. Content is an extension on ColumnScope, so it can only be called inside a
 * Column's content.
 */
package com.velvirex.servicemanapp.ui.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.velvirex.servicemanapp.models.Transaction

internal class StatementTransactionsContent(
    private val transactions: List<Transaction>
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(vertical = 10.dp),
        ) {
            // When the list is empty, only the placeholder is drawn and no rows appear.
            if (transactions.isEmpty()) {
                // Fills the width and adds 40dp of vertical padding so the empty state keeps some
                // height.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 40.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "No earnings found for this month",
                        color = Color(0xFF9CA3AF)
                    )
                }
            } else {
                // Draws one TransactionItemRow per transaction in list order, and composes every
                // row at once rather than lazily.
                transactions.forEach { transaction ->
                    TransactionItemRow(transaction)
                }
            }
        }
    }
}
