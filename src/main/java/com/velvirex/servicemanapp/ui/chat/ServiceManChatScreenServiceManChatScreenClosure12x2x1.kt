package com.velvirex.servicemanapp.ui.chat

import androidx.compose.runtime.MutableState
import com.velvirex.servicemanapp.models.ChatMessage
import kotlin.collections.emptySet

internal class ServiceManChatScreenServiceManChatScreenClosure12x2x1(
    private val reactionTarget: MutableState<com.velvirex.servicemanapp.models.ChatMessage?>,
    private val selectedIds: MutableState<Set<Long>>
) : () -> Unit {
    override fun invoke() {
        reactionTarget.value = null
        selectedIds.value = emptySet()
    }
}
