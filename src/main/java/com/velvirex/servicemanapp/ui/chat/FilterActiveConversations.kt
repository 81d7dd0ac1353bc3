package com.velvirex.servicemanapp.ui.chat

import com.velvirex.servicemanapp.models.Conversation

// Keeps active conversations and, for a non-empty query, those whose user name or last message matches it.
class FilterActiveConversations :
    suspend (List<Conversation>, String) -> List<Conversation> {
    override suspend fun invoke(list: List<Conversation>, query: String): List<Conversation> {
        // Archived or blocked conversations are always dropped, whatever the query.
        val active = list.filter { !it.isArchived && !it.isBlocked }
        return if (query.isEmpty()) active
        else active.filter {
            // Matching ignores case. A null last message never matches, so only the user name can.
            // Example: "ali" matches "Ali".
            it.userName.contains(query, true) || (it.lastMessage?.contains(query, true) == true)
        }
    }
}
