/*
 * Renders a four-row numeric keypad in Compose and turns each tap into one of three callbacks.
 * VastKeypad lays out a fixed grid of label strings and hands each label to KeypadButton, which
 * draws it and reports clicks back. The labels "backspace" and "submit" are sentinels that both
 * functions match as exact strings, so the rows list and both when blocks must use the same
 * spelling. If they differ, the key is drawn as a digit, sent to onDigitClick, or both. Each tap
 * runs the optional haptic buzz before its callback.
 */
package com.velvirex.servicemanapp.ui.components

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvirex.servicemanapp.R
import com.velvirex.servicemanapp.ui.theme.TextPrimary

@Composable
fun VastKeypad(
    onDigitClick  : (String) -> Unit,
    onDeleteClick : () -> Unit,
    onSubmitClick : () -> Unit = {},
    modifier      : Modifier = Modifier,
    haptic        : Boolean  = true
) {
    // The hosting View is read during composition so buzz can trigger platform haptics without any
    // extra parameters.
    val view = LocalView.current

    // Local helper called before every callback. When haptic is false, taps stay silent but are
    // still dispatched.
    fun buzz() {
        if (haptic)
            view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
    }

    // Bottom row holds the two action keys: backspace on the left, submit on the right
    val rows = listOf(
        listOf("1",  "2", "3"),
        listOf("4",  "5", "6"),
        listOf("7",  "8", "9"),
        listOf("backspace", "0", "submit")
    )

    Column(
        modifier              = modifier
            .fillMaxWidth()
            .background(Color(0xFFF9FAFB))
            .padding(horizontal = 0.dp, vertical = 4.dp),
        verticalArrangement   = Arrangement.Top,
        horizontalAlignment   = Alignment.Start
    ) {
        // Each row is filled to full width, so the three weight(1f) keys split it into equal
        // thirds.
        rows.forEach { row ->
            Row(
                modifier              = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment     = Alignment.Top
            ) {
                // Labels route by value: "7" calls onDigitClick("7"), "backspace" calls
                // onDeleteClick, and "submit" calls onSubmitClick. That last callback defaults to
                // a no-op, so the key still appears when no caller handles it.
                row.forEach { label ->
                    KeypadButton(
                        text     = label,
                        modifier = Modifier.weight(1f),
                        onClick  = {
                            buzz()
                            when (label) {
                                "backspace" -> onDeleteClick()
                                "submit"    -> onSubmitClick()
                                else        -> onDigitClick(label)
                            }
                        }
                    )
                }
            }
        }
    }
}

@Composable
private fun KeypadButton(
    text     : String,
    modifier : Modifier = Modifier,
    onClick  : () -> Unit
) {
    // The padding comes after clickable, so the touch target covers the whole 54.dp cell while the
    // content is inset by 4.dp.
    Box(
        modifier         = modifier
            .height(54.dp)
            .clickable(onClick = onClick)
            .padding(4.dp),
        contentAlignment = Alignment.Center
    ) {
        // The two action keys show an icon with a small caption, and any other label is drawn as a
        // large bold digit.
        when (text) {
            "backspace" -> Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    painter            = painterResource(R.drawable.ic_backspace),
                    contentDescription = "Delete",
                    modifier           = Modifier.size(24.dp),
                    tint               = Color(0xFF4B5563)
                )
                Text(text = "Delete", color = Color(0xFF4B5563), fontSize = 12.sp)
            }
            "submit" -> Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    painter            = painterResource(R.drawable.ic_arrow_right),
                    contentDescription = "Submit",
                    modifier           = Modifier.size(24.dp),
                    tint               = Color(0xFF4B5563)
                )
                Text(text = "Submit", color = Color(0xFF4B5563), fontSize = 12.sp)
            }
            else -> Text(
                text       = text,
                color      = TextPrimary,
                fontSize   = 26.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
