/*
 * Opens a menu message's media: a video goes to the player with the given url, and anything else
 * opens a one-item gallery at index 0, which ignores url. Either way, the menu closes by clearing
 * selectedMessageForMenu.
 */
package com.velvirex.servicemanapp.ui.chat

import androidx.compose.runtime.MutableState
import com.velvirex.servicemanapp.models.ChatMessage

internal class ViewMediaFromMenu(
    private val menuMessage: ChatMessage,
    private val playingVideo: MutableState<VideoPlayerState?>,
    private val selectedMessageForMenu: MutableState<ChatMessage?>,
    private val imageGallery: MutableState<ImageGalleryState?>,
) : (String) -> Unit {
    override fun invoke(url: String) {
        if (menuMessage.isVideo) {
            playingVideo.value = VideoPlayerState(menuMessage, url)
            selectedMessageForMenu.value = null
        } else {
            imageGallery.value = ImageGalleryState(listOf(menuMessage), 0)
            selectedMessageForMenu.value = null
        }
    }
}
