/*
 * Draws the limits card body: a Daily/Monthly TabRow, a grey table header, and the limit rows for
 * the chosen tab. One MutableIntState, selectedTab, drives all three parts. LimitTabs writes it on
 * click, LimitTabIndicator places the bar by it, and this class uses it to pick daily or monthly
 * limits, so a click recomposes the whole card with the other table.
 */
package com.velvirex.servicemanapp.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvirex.servicemanapp.ui.theme.PrimaryOrange
import com.velvirex.servicemanapp.ui.theme.TextSecondary

// Content of the limits card: tab row, table header and the rows of the selected tab.
internal class LimitsCardContent(
    private val selectedTab: MutableIntState
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {

        Column(
            modifier            = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // divider = {} drops the TabRow's default bottom line; the tabs and the indicator are
            // both built from the same selectedTab.
            TabRow(
                selectedTabIndex = selectedTab.intValue,
                containerColor = Color.White,
                contentColor = PrimaryOrange,

                tabs = { LimitTabs(selectedTab)() },
                divider = {},
                indicator = { tabPositions -> LimitTabIndicator(selectedTab)(tabPositions) }
            )

            // Table Header
            Row(
                modifier              = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFF9FAFB))
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment     = Alignment.Top
            ) {
                // Transaction takes all the width left after the two fixed, end-aligned columns,
                // Count at 80 dp and Amount at 100 dp.
                Text(
                    text       = "Transaction",
                    modifier   = Modifier.weight(1f),
                    color      = TextSecondary,
                    fontSize   = 12.sp,
                    fontWeight = FontWeight.Bold
                )

                Text(
                    text       = "Count",
                    modifier   = Modifier.width(80.dp),
                    color      = TextSecondary,
                    fontSize   = 12.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign  = TextAlign.End
                )

                Text(
                    text       = "Amount",
                    modifier   = Modifier.width(100.dp),
                    color      = TextSecondary,
                    fontSize   = 12.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign  = TextAlign.End
                )
            }

            // Index 0 gives daily limits, and any other value, 1 or not, gives monthly; the list
            // is fetched again on every recomposition.
            val limits = if (selectedTab.intValue == 0) getDailyLimits() else getMonthlyLimits()

            // Each row is followed by a 1 dp divider, the last row included.
            limits.forEach {
                LimitRow(limit = it)
                HorizontalDivider(
                    thickness = 1.dp,
                    color = Color(0xFFF3F4F6)
                )
            }
        }
    }
}
