package com.velvirex.servicemanapp.ui.chat

import com.velvirex.servicemanapp.models.Conversation

class PinnedFirst : Comparator<Conversation> {
    override fun compare(a: Conversation, b: Conversation): Int {
        return compareValues(b.isPinned, a.isPinned)
    }
}
