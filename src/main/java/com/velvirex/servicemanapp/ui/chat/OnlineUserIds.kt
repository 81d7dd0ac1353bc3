/*
 * Cold flow: each collection collects the source and, for every conversation list it sees, emits
 * the set of user ids whose isOnline is true. Duplicate ids collapse into one entry.
 */
package com.velvirex.servicemanapp.ui.chat

import com.velvirex.servicemanapp.models.Conversation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Emits the user ids of online conversations.
class OnlineUserIds(
    private val source: Flow<List<Conversation>>
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        source.collect { list -> collector.emit(list.filter { it.isOnline }.map { it.userId }.toSet()) }
    }
}
