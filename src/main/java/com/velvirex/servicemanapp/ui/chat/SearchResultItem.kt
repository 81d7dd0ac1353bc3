package com.velvirex.servicemanapp.ui.chat

import androidx.compose.runtime.Composable

import com.velvirex.servicemanapp.models.Conversation

internal class SearchResultItem(
    private val conv: Conversation,
    private val onChatClick: (Conversation) -> Unit,
    private val onPartnerProfileClick: (Conversation) -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        ChatItem(
            conv,
            { onChatClick(conv) },
            { onPartnerProfileClick(conv) }
        )
    }
}
