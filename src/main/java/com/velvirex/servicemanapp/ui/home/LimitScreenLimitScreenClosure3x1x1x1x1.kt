package com.velvirex.servicemanapp.ui.home

import androidx.compose.material3.TabPosition
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Indicator drawn under the currently selected tab.
internal class LimitScreenLimitScreenClosure3x1x1x1x1(private val selectedTab: MutableIntState) :
    @Composable (List<TabPosition>) -> Unit {
    @Composable
    override operator fun invoke(
        tabPositions: List<TabPosition>
    ) {
        TabRowDefaults.SecondaryIndicator(
            modifier = Modifier.tabIndicatorOffset(tabPositions[selectedTab.intValue]),
            color = Color(0xFFF95C00),
            height = 3.dp
        )
    }
}
