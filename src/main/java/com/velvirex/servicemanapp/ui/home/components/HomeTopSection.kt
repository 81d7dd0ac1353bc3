/*
 * Draws the home screen's top area: an orange header holding the profile and chat controls, and a
 * floating earnings card below it. The card shows the balance, a trend line comparing the last two
 * chart values, a small line chart of those values, and a row of date labels for the selected
 * period. The caller owns the selected period. Picking an item in the dropdown only reports it
 * through onPeriodChange, and the chip text changes only once the caller passes a new
 * earningPeriod back in. The chart values and the labels are produced separately, so their counts
 * need not match.
 */
package com.velvirex.servicemanapp.ui.home.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velvirex.servicemanapp.ui.theme.PrimaryOrange
import com.velvirex.servicemanapp.ui.theme.TextPrimary
import com.velvirex.servicemanapp.ui.theme.TextSecondary
import com.velvirex.servicemanapp.ui.theme.VerifiedGreen

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@Composable
fun HomeTopSection(
    userName: String,
    userPhone: String,
    balance: Double,
    onProfileClick: () -> Unit,
    onChatListClick: () -> Unit,
    onNotificationClick: () -> Unit = {},
    unreadCount: Int = 0,
    chartValues: List<Float> = emptyList(),
    earningPeriod: String = "Weekly",
    onPeriodChange: (String) -> Unit = {},
    modifier: Modifier = Modifier
) {
    // The pattern keeps two decimals and groups thousands, so 12345.6 shows as "12,345.60" in an
    // English locale; remember keeps one formatter across recompositions.
    val formatter = remember { DecimalFormat("#,##0.00") }
    // Whether the period dropdown is open is local state only; it survives recomposition but is
    // not saved past this composable leaving the tree.
    val showMenu = remember { mutableStateOf(false) }

    val values = chartValues
    // Labels are rebuilt only when the value count or the period changes. The label count comes
    // from the period alone (7 weekly, 6 monthly, 4 daily, none otherwise), not from the count
    // passed here.
    val dateLabels = remember(values.size, earningPeriod) {
        generateDateLabels(values.size.coerceAtLeast(6), earningPeriod)
    }

    Column(modifier = modifier.fillMaxWidth()) {
        // Orange header block
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    PrimaryOrange,
                    RoundedCornerShape(bottomStart = 40.dp, bottomEnd = 40.dp)
                )
                .padding(start = 22.dp, end = 22.dp, top = 28.dp, bottom = 72.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The header's 72dp bottom padding leaves room for the card, which is pulled 56dp up
            // into it.
            HomeHeaderSection(
                userName = userName,
                userPhone = userPhone,
                onProfileClick = onProfileClick,
                onChatListClick = onChatListClick,
                onNotificationClick = onNotificationClick,
                unreadCount = unreadCount
            )
        }

        // Floating earnings card
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .offset(y = (-56).dp)
                .padding(horizontal = 16.dp),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF9F8)),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
        ) {
            // offset moves the card only when drawn; the layout still reserves the card's
            // unshifted height, so 56dp of empty space remains below it.
            Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 14.dp)) {
                // Header row
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Earning", color = TextSecondary, fontSize = 13.sp)
                    Box {
                        Row(
                            modifier = Modifier
                                .background(Color(0xFFF3F4F6), RoundedCornerShape(8.dp))
                                .clickable { showMenu.value = true }
                                .padding(horizontal = 10.dp, vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(earningPeriod, color = TextPrimary, fontSize = 12.sp)
                            Icon(
                                Icons.Default.KeyboardArrowDown,
                                null,
                                Modifier.size(16.dp),
                                tint = TextSecondary
                            )
                        }
                        // Dropdown Menu
                        DropdownMenu(
                            expanded = showMenu.value,
                            onDismissRequest = { showMenu.value = false },
                            modifier = Modifier.background(Color.White)
                        ) {
                            // These strings must match the cases in the subtitle and in
                            // generateDateLabels; any other value gets no date labels and a
                            // lowercased unit in the subtitle.
                            listOf("Daily", "Weekly", "Monthly").forEach { period ->
                                DropdownMenuItem(
                                    text = {
                                        Text(
                                            period,
                                            color = TextPrimary,
                                            fontSize = 14.sp
                                        )
                                    },
                                    onClick = {
                                        onPeriodChange(period)
                                        showMenu.value = false
                                    }
                                )
                            }
                        }
                    }
                }

                // Balance amount
                Text(
                    text = "৳ ${formatter.format(balance)}",
                    color = TextPrimary,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp)
                )

                // Trend subtitle calculation
                val trend = remember(values) {
                    // Only the last two values count: prev 200 and last 250 give diff 50 and
                    // "+25%" in green; prev 200 and last 150 give "-25%" in red, the minus coming
                    // from the number itself.
                    if (values.size >= 2) {
                        val last = values.last()
                        val prev = values[values.size - 2]
                        val diff = last - prev
                        // The percentage is cut toward zero by toInt, so 12.9 shows as 12. A
                        // previous value of 0 would divide by zero, so it yields 0, still signed
                        // by diff.
                        val pctVal = if (prev != 0f) (diff / prev * 100).toInt() else 0
                        // A diff of exactly zero counts as growth and is drawn green with "+".
                        val color = if (diff >= 0) VerifiedGreen else Color.Red
                        val sign = if (diff >= 0) "+" else ""
                        Triple(color, sign + pctVal + "%", if (diff >= 0) "up" else "down")
                    } else {
                        // With fewer than two values there is nothing to compare, so a neutral
                        // green "+0%" is shown.
                        Triple(VerifiedGreen, "+0%", "stable")
                    }
                }
                // Known periods map to singular nouns, e.g. "Weekly" gives "+25% compared to last
                // week".
                Text(
                    "${trend.second} compared to last ${
                        when (earningPeriod) {
                            "Weekly" -> "week"
                            "Monthly" -> "month"
                            "Daily" -> "day"
                            else -> earningPeriod.lowercase()
                        }
                    }",
                    color = trend.first,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                )

                // Earnings chart
                Spacer(Modifier.height(12.dp))
                // The chart gets the raw values; it draws nothing when there are fewer than two.
                EarningsMiniChart(
                    values = values,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(65.dp)
                        .padding(horizontal = 10.dp)
                )

                // Date label row
                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    // SpaceEvenly spreads the labels across the full width, so they do not line up
                    // with chart points unless the counts happen to fit.
                    dateLabels.forEach { label ->
                        Text(
                            text = label,
                            color = Color(0xFF374151),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(0.dp))
    }
}

/**
 * Draws the values as a glowing line over a faded area fill and marks the last point with layered
 * circles. Points are spread evenly across the width, and each value is scaled between the list's
 * minimum and maximum.
 */
@Composable
private fun EarningsMiniChart(
    values: List<Float>,
    modifier: Modifier = Modifier
) {
    val activeColor = PrimaryOrange

    Canvas(modifier = modifier) {
        // One point gives no segment to draw, and step below would divide by zero.
        if (values.size < 2) return@Canvas

        val w = size.width
        val h = size.height
        // The first point sits at x 0 and the last at x w; with 7 values on a 300px canvas, step
        // is 50.
        val step = w / (values.size - 1)
        // The floor of 1 on the maximum and on the range stops a division by zero when all values
        // are equal. Such a flat series is drawn along the lowest band.
        val maxVal = values.max().coerceAtLeast(1f)
        val minVal = values.min()
        val range = (maxVal - minVal).coerceAtLeast(1f)

        // The value range is mapped into the middle 70% of the height, leaving 15% above and below
        // for the stroke glow and marker. With h 100 and a range of 0 to 10, 10 maps to y 15 and 0
        // maps to y 85.
        fun yFor(v: Float) = h - ((v - minVal) / range) * h * 0.7f - h * 0.15f

        val path = Path()
        val fillPath = Path()

        // path is the line itself; fillPath follows the same points but starts and ends on the
        // bottom edge so it can be closed into an area.
        values.forEachIndexed { i, v ->
            val x = i * step
            val y = yFor(v)
            if (i == 0) {
                path.moveTo(x, y)
                // The fill begins at the bottom-left corner and rises to the first point.
                fillPath.moveTo(x, h)
                fillPath.lineTo(x, y)
            } else {
                path.lineTo(x, y)
                fillPath.lineTo(x, y)
            }
        }
        // The last point is at x w, so this drops straight down to the bottom-right corner; close
        // then runs back along the bottom.
        fillPath.lineTo(w, h)
        fillPath.close()

        // Area fill
        drawPath(
            fillPath,
            brush = Brush.verticalGradient(
                listOf(activeColor.copy(alpha = 0.15f), activeColor.copy(alpha = 0.02f))
            )
        )

        // Outer soft glow
        drawPath(
            path,
            color = activeColor.copy(alpha = 0.15f),
            style = Stroke(width = 14f, cap = StrokeCap.Round)
        )
        // The strokes go from widest and faintest to narrowest and solid, each painted over the
        // previous one to form a soft halo.
        drawPath(
            path,
            color = activeColor.copy(alpha = 0.25f),
            style = Stroke(width = 8f, cap = StrokeCap.Round)
        )

        // Solid main line
        drawPath(
            path,
            color = activeColor,
            style = Stroke(width = 6f, cap = StrokeCap.Round)
        )

        // Highlight marker on the latest point
        val lastIndex = values.size - 1
        // The marker uses the same step and yFor as the line, so it lands exactly on the last
        // vertex.
        val lastX = lastIndex * step
        val lastY = yFor(values[lastIndex])

        // 1. Soft outer glow
        drawCircle(
            color = activeColor.copy(alpha = 0.15f),
            radius = 28f,
            center = Offset(lastX, lastY)
        )

        // 2. Secondary halo ring
        drawCircle(
            color = activeColor.copy(alpha = 0.30f),
            radius = 20f,
            center = Offset(lastX, lastY)
        )

        // 3. Drop shadow to float the point
        drawCircle(
            color = Color.Black.copy(alpha = 0.15f),
            radius = 14f,
            center = Offset(lastX + 2f, lastY + 3f)
        )

        // 4. Solid white dot body
        drawCircle(
            color = Color.White,
            radius = 10f,
            center = Offset(lastX, lastY)
        )

        // 5. Active color core
        drawCircle(
            color = activeColor,
            radius = 6f,
            center = Offset(lastX, lastY)
        )
    }
}

private fun generateChartValues(balance: Double): List<Float> {
    val base = (balance.toFloat()).coerceAtLeast(100f)
    return listOf(
        base * 0.60f, base * 0.75f, base * 0.70f,
        base * 0.90f, base * 1.00f, base * 1.05f
    )
}

/**
 * Builds axis labels ending at the current date. Weekly gives weekday names for the last seven
 * days, oldest first. Monthly gives the day-of-month numbers for 30, 24, 18, 12, 6 and 0 days ago.
 * Daily gives four fixed hours, and any other period gives an empty list.
 */
private fun generateDateLabels(count: Int, period: String = "Weekly"): List<String> {
    val cal = Calendar.getInstance()
    // Locale.ENGLISH keeps names like "Mon" and "Jan" in English whatever the device language.
    val dayFmt = SimpleDateFormat("EEE", Locale.ENGLISH)
    val moFmt = SimpleDateFormat("MMM", Locale.ENGLISH)
    return when (period) {
        "Weekly" -> (6 downTo 0).map { offset ->
            val currentCal = cal.clone() as Calendar
            // Each label works on a clone, so the shared calendar stays at today and every offset
            // counts from the same day.
            currentCal.add(Calendar.DAY_OF_MONTH, -offset)
            dayFmt.format(currentCal.time)
        }
        "Monthly" -> (0..5).map {
            val currentCal = cal.clone() as Calendar
            // Subtracting days can cross a month boundary, so the numbers need not rise; for
            // example, 30 days before the 10th lands in the previous month.
            currentCal.add(Calendar.DAY_OF_MONTH, -(30 - it * 6))
            currentCal.get(Calendar.DAY_OF_MONTH).toString()
        }
        "Daily" -> listOf("08:00","12:00","16:00","20:00")
        else -> emptyList()
    }
}
