/*
 * Draws a merchant limit screen: it sets a white status bar with dark icons, shows a top bar with
 * a back button and a centered title, then a scrolling white column holding two cards and a
 * closing note. The first card's body comes from LimitsCardContent, which receives a selected-tab
 * state created and remembered here with a starting value of 0. The second card stacks one
 * LimitRow per entry of getDailyLimits. Each row shows a title, a usage count, a total prefixed
 * with the taka sign and a progress bar. getDailyLimits and getMonthlyLimits both return fixed
 * lists of LimitInfo.
 */
package com.velvirex.servicemanapp.ui.home

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.BorderStroke
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import com.velvirex.servicemanapp.ui.theme.PrimaryOrange

/**
 * onBackClick is only wired to the top bar's back arrow, so navigation away is left to the caller.
 */
@Composable
fun LimitScreen(
    onBackClick: () -> Unit
) {
    // The hosting View's context is cast to Activity only to reach its window for status bar
    // styling.
    val view = LocalView.current

    // Preview and edit-mode tooling render without a real Activity window, so the styling is
    // skipped there.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the status bar colour is
        // reapplied on each recomposition.
        SideEffect {
            val window = (view.context as Activity).window
            window.statusBarColor = Color.White.toArgb()
            // Light status bars mean dark icons, which keeps them readable on the white bar set
            // above.
            WindowCompat.getInsetsController(window, view)
                .isAppearanceLightStatusBars = true
        }
    }

    // The holder itself is passed on rather than its Int value, so LimitsCardContent gets the live
    // state, and a change to it recomposes whatever reads it.
    val selectedTabState = remember { mutableIntStateOf(0) }

    Scaffold(
        topBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(70.dp)
                    .background(Color.White)
                    .padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 0.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This 32dp button is balanced by the 32dp Spacer after the title, so the weighted
                // title is centred across the whole bar.
                IconButton(
                    onClick = onBackClick,
                    modifier = Modifier.size(32.dp),
                    content = { Icon(
                        Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                        contentDescription = "Back"
                    ) }
                )
                Text(
                    text = "MERCHANT LIMIT",
                    modifier = Modifier.weight(1f),
                    color = PrimaryOrange,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                // Must match the IconButton width; if the widths differ, the title drifts off
                // centre.
                Spacer(modifier = Modifier.width(32.dp))
            }
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .background(Color.White),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The two padding calls add together, giving 16dp at the sides and 8dp on top.
            // LimitsCardContent(selectedTabState) returns a function that is then invoked with the
            // card's ColumnScope as `this`.
            Card(
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 0.dp)
                    .padding(top = 8.dp)
                    .fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
                border = BorderStroke(1.dp, Color(0xFFF3F4F6)),
                content = { LimitsCardContent(selectedTabState)(this) }
            )

            // Padding comes before clickable, so the 16dp side margins and the 20dp top gap are
            // outside the tap area. The border uses the same colour as the container, so it does
            // not show as a separate line.
            Card(
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 0.dp)
                    .padding(top = 20.dp)
                    .fillMaxWidth()
                    .clickable (
                        onClick = EmptyLimitCardAction
                    ),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF7ED)),
                border = BorderStroke(1.dp, Color(0xFFFFF7ED))
            ) {
                // A new list is built on every composition, and each row is stacked in the card's
                // column in list order.
                getDailyLimits().forEach { item ->
                    LimitRow(item)
                }
            }

            // ── Note ──────────────────────────────────────────────────────────
            Text(
                text = "Note: Merchant limits are reset at the beginning of each period.",
                modifier = Modifier
                    .padding(horizontal = 20.dp, vertical = 24.dp)
                    .fillMaxWidth(),
                color = Color(0xFF9CA3AF),
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
                lineHeight = 15.sp
            )
        }
    }
}

/**
 * The count and total take fixed widths of 80dp and 100dp, and the title takes the remaining width
 * through weight. This keeps the numeric columns aligned from row to row.
 */
@Composable
fun LimitRow(limit: LimitInfo) {
    Column(modifier = Modifier.padding(16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = limit.title,
                modifier = Modifier.weight(1f),
                color = Color(0xFF1F2937),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = limit.usageCount,
                modifier = Modifier.width(80.dp),
                color = Color(0xFF4B5563),
                fontSize = 13.sp,
                textAlign = TextAlign.End
            )
            // totalLimit is already a formatted string, so "50,000" displays as "৳50,000".
            Text(
                text = "৳${limit.totalLimit}",
                modifier = Modifier.width(100.dp),
                color = Color(0xFF1F2937),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        // progress is the stored fraction, not one computed from the strings. For example, 0.10f
        // fills a tenth of the bar. Clipping to CircleShape rounds the ends of the 6dp track.
        LinearProgressIndicator(
            progress = limit.progress,
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp)
                .clip(CircleShape),
            color = PrimaryOrange,
            trackColor = Color(0xFFF3F4F6)
        )
    }
}

// ─── Mock Data ────────────────────────────────────────────────────────────────

fun getDailyLimits(): List<LimitInfo> = listOf(
    LimitInfo("Send Money", "2/20", "48,500",  "50,000", 0.03f),
    LimitInfo("Withdraw",   "1/10", "45,000",  "50,000", 0.10f),
    LimitInfo("Add Money",  "0/10", "100,000", "100,000", 0.00f),
    LimitInfo("Payment",    "5/50", "92,000",  "100,000", 0.08f),

)

/**
 * Uses the same LimitInfo field order as the daily list: title, count, two amounts and a fraction.
 * It holds three entries with monthly-scale amounts.
 */
fun getMonthlyLimits(): List<LimitInfo> = listOf(
    LimitInfo("Send Money", "45/500",  "950,500", "1,000,000", 0.05f),
    LimitInfo("Withdraw",   "12/200",  "450,000", "500,000", 0.10f),
    LimitInfo("Add Money",  "8/100",   "950,000",  "1,000,000", 0.05f),

)
