package com.velvirex.servicemanapp.ui.home

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

internal class LimitScreenLimitScreenClosure3x1x1x1x2(private val selectedTab: MutableIntState) :
    @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        Tab(
            selected = selectedTab.intValue == 0,
            onClick = remember { { selectedTab.intValue = 0 } },
            text = { Text("Daily") },
            selectedContentColor = Color(0xFFF95C00),
            unselectedContentColor = Color(0xFF6B7280)
        )
        Tab(
            selected = selectedTab.intValue == 1,
            onClick = remember { { selectedTab.intValue = 1 } },
            text = { Text("Monthly") },
            selectedContentColor = Color(0xFFF95C00),
            unselectedContentColor = Color(0xFF6B7280)
        )
    }
}
