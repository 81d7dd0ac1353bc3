package com.velvirex.servicemanapp.ui.chat

import com.velvirex.servicemanapp.models.Conversation

internal class ServiceManChatListScreenServiceManChatListScreenClosure4x1x3x2x2(
    private val onPartnerProfileClick: (Conversation) -> Unit,
    private val conversation: Conversation
) : () -> Unit {
    override fun invoke() {
        onPartnerProfileClick(conversation)
    }
}
