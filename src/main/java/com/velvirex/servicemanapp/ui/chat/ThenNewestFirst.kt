package com.velvirex.servicemanapp.ui.chat

import com.velvirex.servicemanapp.models.Conversation
import com.velvirex.servicemanapp.utils.ChatUtils

/**
 * Ties under first fall back to time, newest first, because b is compared before a.
 */
class ThenNewestFirst(private val first: Comparator<Conversation>) : Comparator<Conversation> {
    override fun compare(a: Conversation, b: Conversation): Int {
        val r = first.compare(a, b)
        if (r != 0) return r

        val timeA = ChatUtils.parseIsoTimestamp(a.time)
        val timeB = ChatUtils.parseIsoTimestamp(b.time)
        return compareValues(timeB, timeA)
    }
}
