/*
 * Emits the Daily and Monthly tabs, at indices 0 and 1, sharing selectedTab with the indicator and
 * the limits table. A tab counts as selected when the state equals its index, and a click writes
 * that index. The click lambdas sit in remember with no keys, so each is built once, where it
 * first composes.
 */
package com.velvirex.servicemanapp.ui.home

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import com.velvirex.servicemanapp.ui.theme.PrimaryOrange
import com.velvirex.servicemanapp.ui.theme.TextSecondary

internal class LimitTabs(private val selectedTab: MutableIntState) :
    @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        Tab(
            selected = selectedTab.intValue == 0,
            onClick = remember { { selectedTab.intValue = 0 } },
            text = { Text("Daily") },
            selectedContentColor = PrimaryOrange,
            unselectedContentColor = TextSecondary
        )
        Tab(
            selected = selectedTab.intValue == 1,
            onClick = remember { { selectedTab.intValue = 1 } },
            text = { Text("Monthly") },
            selectedContentColor = PrimaryOrange,
            unselectedContentColor = TextSecondary
        )
    }
}
