/*
 * Draws a horizontally scrollable row of pill-shaped tabs, one for each label in ORDER_TABS, and
 * highlights the pill whose label equals selectedTab. The bar keeps no selection state of its own.
 * A tap only passes that tab's label to onTabSelected, so the caller must store it and pass it
 * back as selectedTab before the highlight moves.
 */
package com.velvirex.servicemanapp.ui.home.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvirex.servicemanapp.ui.theme.PrimaryOrange

const val TAB_CURRENT = "Current"
const val TAB_PAST_BOOKING = "Past Booking"
const val TAB_UPCOMING = "Upcoming"

/**
 * This list sets the on-screen order. The labels also serve as selection keys, so selectedTab must
 * match one of them exactly, including case and spacing.
 */
val ORDER_TABS: List<String> = listOf(TAB_CURRENT, TAB_UPCOMING, TAB_PAST_BOOKING)

@Composable
fun OrderTabBar(
    selectedTab: String,
    onTabSelected: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // If selectedTab matches no label, every pill is drawn unselected.
        ORDER_TABS.forEach { tab ->
            val isSelected = selectedTab == tab
            Surface(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .clickable { onTabSelected(tab) },
                shape = RoundedCornerShape(50),
                color = if (isSelected) PrimaryOrange else Color(0xFFF3F4F6),
                tonalElevation = 0.dp
            ) {
                Text(
                    text = tab,
                    modifier = Modifier.padding(
                        horizontal = if (tab == "Past Booking") 24.dp else 32.dp,
                        vertical = 12.dp
                    ),
                    color = if (isSelected) Color.White else Color(0xFF374151),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
