package com.velvirex.servicemanapp.ui.chat

import androidx.compose.runtime.MutableState
import com.velvirex.servicemanapp.models.ChatMessage

internal class ReactToSelected(
    private val reactionTarget: MutableState<ChatMessage?>,
    private val viewModel: ServiceManChatViewModel,
    private val selectedIds: MutableState<Set<Long>>
) : (String) -> Unit {
    override fun invoke(emoji: String) {
        reactionTarget.value?.let { viewModel.toggleReaction(it, emoji) }
        reactionTarget.value = null
        selectedIds.value = emptySet()
    }
}
