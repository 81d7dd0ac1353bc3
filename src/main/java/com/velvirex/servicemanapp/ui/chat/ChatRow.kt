/*
 * A chat list row is one message, several messages held in one row, or a text header.
 */
package com.velvirex.servicemanapp.ui.chat

import com.velvirex.servicemanapp.models.ChatMessage

internal sealed class ChatRow {
    data class Single(val message: ChatMessage) : ChatRow()
    data class Album(val messages: List<ChatMessage>) : ChatRow()
    data class Header(val text: String) : ChatRow()
}
