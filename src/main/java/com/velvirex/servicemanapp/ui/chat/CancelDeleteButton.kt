/*
 * Cancel button for a pending single-message delete: clicking sets `pendingDelete` to null. The
 * remembered click lambda keeps the state captured when first composed.
 */
package com.velvirex.servicemanapp.ui.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.velvirex.servicemanapp.models.ChatMessage

internal class CancelDeleteButton(
    private val pendingDelete: MutableState<Pair<ChatMessage, Boolean>?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(
            onClick = remember { { pendingDelete.value = null } },
        ) {
            Text("Cancel")
        }
    }
}
