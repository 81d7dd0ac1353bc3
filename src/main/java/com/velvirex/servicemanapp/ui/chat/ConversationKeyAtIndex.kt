/*
 * Maps a list index to the key of the conversation at that position, using the given key function.
 */
package com.velvirex.servicemanapp.ui.chat

import com.velvirex.servicemanapp.models.Conversation

internal class ConversationKeyAtIndex(
    private val key: (Conversation) -> Any?,
    private val items: List<Conversation>
) : (Int) -> Any? {
    override fun invoke(it: Int): Any? {
        return key(items[it])
    }
}
