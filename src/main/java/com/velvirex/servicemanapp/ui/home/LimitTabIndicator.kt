/*
 * Draws a 3 dp orange bar under the chosen limits tab, offset to the entry of tabPositions at the
 * shared selectedTab index. With the two tabs from LimitTabs, that index must be 0 or 1; any other
 * value throws when the list is indexed.
 */
package com.velvirex.servicemanapp.ui.home

import androidx.compose.material3.TabPosition
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvirex.servicemanapp.ui.theme.PrimaryOrange

// Indicator drawn under the currently selected tab.
internal class LimitTabIndicator(private val selectedTab: MutableIntState) :
    @Composable (List<TabPosition>) -> Unit {
    @Composable
    override operator fun invoke(
        tabPositions: List<TabPosition>
    ) {
        TabRowDefaults.SecondaryIndicator(
            modifier = Modifier.tabIndicatorOffset(tabPositions[selectedTab.intValue]),
            color = PrimaryOrange,
            height = 3.dp
        )
    }
}
