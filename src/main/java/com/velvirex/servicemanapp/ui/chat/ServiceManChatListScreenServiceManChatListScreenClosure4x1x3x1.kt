package com.velvirex.servicemanapp.ui.chat

import com.velvirex.servicemanapp.models.Conversation

// Key of a conversation row: the partner's user id
internal object ServiceManChatListScreenServiceManChatListScreenClosure4x1x3x1 : (Conversation) -> Any {
    override fun invoke(it: Conversation): Any {
        return it.userId
    }
}
