/*
 * Cold flow wrapper: each collection collects the source through a new DateGroupingCollector,
 * which wraps the downstream collector.
 */
package com.velvirex.servicemanapp.ui.chat

import com.velvirex.servicemanapp.models.ChatMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DateGroupedMessages(private val source: Flow<List<ChatMessage>>) :
    Flow<List<ChatMessage>> {
    override suspend fun collect(collector: FlowCollector<List<ChatMessage>>) {
        source.collect(DateGroupingCollector(collector))
    }
}
