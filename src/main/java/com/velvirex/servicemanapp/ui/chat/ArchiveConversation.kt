/*
 * Click handler that archives a conversation by passing its `userId` to the chat list view model.
 */
package com.velvirex.servicemanapp.ui.chat

import com.velvirex.servicemanapp.models.Conversation

internal class ArchiveConversation(
    private val viewModel: ServiceManChatListViewModel
) : (Conversation) -> Unit {
    override fun invoke(it: Conversation) {
        viewModel.archiveConversation(it.userId)
    }
}
