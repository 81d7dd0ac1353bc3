/*
 * Bundles a chat message with a URL as one value with structural equality.
 */
package com.velvirex.servicemanapp.ui.chat

import com.velvirex.servicemanapp.models.ChatMessage

internal data class VideoPlayerState(
    val message: ChatMessage,
    val url: String
)
