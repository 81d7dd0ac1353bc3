package com.velvirex.servicemanapp.ui.chat

import com.velvirex.servicemanapp.models.Conversation
import com.velvirex.servicemanapp.utils.ChatUtils

class ServiceManChatListViewModelSeedConversationsInlinedThenByDescendingClosure<T>(private val thenByDescending: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val r = thenByDescending.compare(a, b)
        if (r != 0) return r

        val convA = a as Conversation
        val convB = b as Conversation
        val timeA = ChatUtils.parseIsoTimestamp(convA.time)
        val timeB = ChatUtils.parseIsoTimestamp(convB.time)
        return compareValues(timeB, timeA)
    }
}
