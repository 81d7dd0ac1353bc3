package com.velvirex.servicemanapp.ui.chat

import com.velvirex.servicemanapp.models.Conversation

// Key of a conversation row: the partner's user id
internal object ConversationKey : (Conversation) -> Any {
    /**
     * Lazy lists need unique keys, so a list may hold at most one conversation per userId.
     */
    override fun invoke(it: Conversation): Any {
        return it.userId
    }
}
