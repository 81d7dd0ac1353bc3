/*
 * Tap action for a conversation row. It first marks the partner's chat as read in the view model,
 * then passes the conversation to the click callback.
 */
package com.velvirex.servicemanapp.ui.chat

import com.velvirex.servicemanapp.models.Conversation

internal class OpenConversation(
    private val viewModel: ServiceManChatListViewModel,
    private val conversation: Conversation,
    private val onChatClick: (Conversation) -> Unit
) : () -> Unit {
    override fun invoke() {
        viewModel.markRead(conversation.userId)
        onChatClick(conversation)
    }
}
