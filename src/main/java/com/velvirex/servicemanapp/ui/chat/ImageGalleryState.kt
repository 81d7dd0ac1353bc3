/*
 * Holds a list of chat messages and the index to start from within that list.
 */
package com.velvirex.servicemanapp.ui.chat

import com.velvirex.servicemanapp.models.ChatMessage

internal data class ImageGalleryState(
    val messages: List<ChatMessage>,
    val startIndex: Int
)
