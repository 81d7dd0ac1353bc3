/*
 * Composable confirm button for the clear-chat dialog. A tap first hides the dialog by setting the
 * shared flag to false, then asks the view model to clear the chat.
 */
package com.velvirex.servicemanapp.ui.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ClearChatButton(
    private val viewModel: ServiceManChatViewModel,
    private val confirmClearChat: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(
            onClick = { confirmClearChat.value = false; viewModel.clearChat() },
        ) {
            Text("Clear")
        }
    }
}
