package com.velvirex.servicemanapp.ui.chat

import com.velvirex.servicemanapp.models.Conversation

class ServiceManChatListViewModelSeedConversationsInlinedCompareByDescendingClosure<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val convA = a as Conversation
        val convB = b as Conversation
        return compareValues(convB.isPinned, convA.isPinned)
    }
}
