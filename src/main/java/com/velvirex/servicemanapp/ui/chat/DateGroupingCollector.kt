/*
 * Wraps a downstream collector: each incoming list is rebuilt with synthetic header entries ahead
 * of the messages, then forwarded as one new list, so header placement depends entirely on the
 * input order.
 */
package com.velvirex.servicemanapp.ui.chat

import com.velvirex.servicemanapp.models.ChatMessage
import com.velvirex.servicemanapp.utils.ChatUtils
import kotlinx.coroutines.flow.FlowCollector

// Inserts a date header message before each run of messages that share a day.
class DateGroupingCollector(
    private val collector: FlowCollector<List<ChatMessage>>
) : FlowCollector<List<ChatMessage>> {
    override suspend fun emit(value: List<ChatMessage>) {
        val grouped = mutableListOf<ChatMessage>()
        var lastDate = ""
        for (msg in value) {
            val msgDate = ChatUtils.parseIsoTimestamp(msg.timestamp).let { ChatUtils.formatHeaderDate(it) }
            // Only adjacent equal dates merge, so an unsorted list with days A, B, A gets three
            // headers.
            if (msgDate != lastDate) {
                grouped.add(ChatMessage().also {
                    it.isDateHeader = true
                    it.dateHeaderText = msgDate
                })
                lastDate = msgDate
            }
            grouped.add(msg)
        }
        collector.emit(grouped)
    }
}
