/*
 * Emits, for every source list, only the blocked conversations, archived or not, still emitting
 * when none match. Each collection re-collects the source.
 */
package com.velvirex.servicemanapp.ui.chat

import com.velvirex.servicemanapp.models.Conversation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Emits blocked conversations.
class BlockedConversations(
    private val source: Flow<List<Conversation>>
) : Flow<List<Conversation>> {
    override suspend fun collect(collector: FlowCollector<List<Conversation>>) {
        source.collect { list -> collector.emit(list.filter { it.isBlocked }) }
    }
}
