/*
 * Starts forwarding the menu's message. It closes any open image gallery and video player, then
 * sets the forward list to a one-item list holding that message.
 */
package com.velvirex.servicemanapp.ui.chat

import androidx.compose.runtime.MutableState
import com.velvirex.servicemanapp.models.ChatMessage

internal class ForwardFromMenu(
    private val menuMessage: ChatMessage,
    private val imageGallery: MutableState<ImageGalleryState?>,
    private val playingVideo: MutableState<VideoPlayerState?>,
    private val messagesToForward: MutableState<List<ChatMessage>?>
) : () -> Unit {
    override fun invoke() {
        imageGallery.value = null
        playingVideo.value = null
        messagesToForward.value = listOf(menuMessage)
    }
}
