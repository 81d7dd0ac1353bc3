/*
 * Composable confirm button for the single-message delete dialog. A tap asks the view model to
 * delete the captured message, either for everyone or only for this user as the captured flag
 * says. It then clears the pending-delete pair.
 */
package com.velvirex.servicemanapp.ui.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velvirex.servicemanapp.models.ChatMessage

internal class ConfirmDeleteButton(
    private val viewModel: ServiceManChatViewModel,
    private val msg: ChatMessage,
    private val forEveryone: Boolean,
    private val pendingDelete: MutableState<Pair<ChatMessage, Boolean>?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(
            onClick = {
                viewModel.deleteMessage(msg.id ?: 0L, forEveryone)
                pendingDelete.value = null
            },
        ) {
            Text("Delete")
        }
    }
}
