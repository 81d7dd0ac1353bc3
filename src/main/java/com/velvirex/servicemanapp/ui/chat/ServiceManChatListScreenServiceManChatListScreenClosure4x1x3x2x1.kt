package com.velvirex.servicemanapp.ui.chat

import com.velvirex.servicemanapp.models.Conversation

internal class ServiceManChatListScreenServiceManChatListScreenClosure4x1x3x2x1(
    private val viewModel: ServiceManChatListViewModel,
    private val conversation: Conversation,
    private val onChatClick: (Conversation) -> Unit
) : () -> Unit {
    override fun invoke() {
        viewModel.markRead(conversation.userId)
        onChatClick(conversation)
    }
}
