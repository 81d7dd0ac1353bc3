/*
 * Cancel button of the clear-chat confirmation. The click lambda is remembered without a key, so
 * it keeps writing to the state captured on first composition and sets `confirmClearChat` to
 * false.
 */
package com.velvirex.servicemanapp.ui.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class CancelClearChatButton(
    private val confirmClearChat: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(
            onClick = remember { { confirmClearChat.value = false } },
        ) {
            Text("Cancel")
        }
    }
}
