package com.velvirex.servicemanapp.ui.chat

import androidx.compose.runtime.MutableState

import com.velvirex.servicemanapp.models.ChatMessage

internal class StartSelection(
    private val message: ChatMessage,
    private val selectedIdsState: MutableState<Set<Long>>,
    private val reactionTargetState: MutableState<ChatMessage?>,
    private val selectedMessageForMenuState: MutableState<ChatMessage?>,
) : () -> Unit {
    override fun invoke() {
        // A message with a null id does nothing at all, so the menu also stays open.
        message.id?.let { id ->
            // Deleted messages join the selection without a reaction target; others start a new selection
            if (message.content == "This message was deleted") {
                selectedIdsState.value = selectedIdsState.value + id
                reactionTargetState.value = null
            } else {
                selectedIdsState.value = setOf(id)
                reactionTargetState.value = message
            }
            // Both branches close the message menu so it doesn't stay over the selection.
            selectedMessageForMenuState.value = null
        }
    }
}
