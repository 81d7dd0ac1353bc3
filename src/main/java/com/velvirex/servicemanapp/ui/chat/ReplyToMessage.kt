package com.velvirex.servicemanapp.ui.chat

import com.velvirex.servicemanapp.models.ChatMessage

internal class ReplyToMessage(
    private val selectionMode: Boolean,
    private val viewModel: ServiceManChatViewModel,
    private val message: ChatMessage,
) : () -> Unit {
    override fun invoke() {
        if (!selectionMode) viewModel.setReplyTo(message)
    }
}
