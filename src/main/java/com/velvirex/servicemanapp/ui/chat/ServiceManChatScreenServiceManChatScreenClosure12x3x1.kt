package com.velvirex.servicemanapp.ui.chat

import androidx.compose.runtime.MutableState
import com.velvirex.servicemanapp.models.ChatMessage
import kotlin.collections.emptySet

internal class ServiceManChatScreenServiceManChatScreenClosure12x3x1(
    private val reactionTarget: MutableState<com.velvirex.servicemanapp.models.ChatMessage?>,
    private val viewModel: com.velvirex.servicemanapp.ui.chat.ServiceManChatViewModel,
    private val selectedIds: MutableState<Set<Long>>
) : (String) -> Unit {
    override fun invoke(emoji: String) {
        reactionTarget.value?.let { viewModel.toggleReaction(it, emoji) }
        reactionTarget.value = null
        selectedIds.value = emptySet()
    }
}
