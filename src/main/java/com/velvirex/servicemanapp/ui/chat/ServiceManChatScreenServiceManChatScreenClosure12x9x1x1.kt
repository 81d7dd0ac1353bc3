package com.velvirex.servicemanapp.ui.chat

import androidx.compose.runtime.MutableState
import com.velvirex.servicemanapp.models.ChatMessage

internal class ServiceManChatScreenServiceManChatScreenClosure12x9x1x1(
    private val pendingDelete: MutableState<Pair<ChatMessage, Boolean>?>,
) : () -> Unit {
    override fun invoke() { pendingDelete.value = null }
}
