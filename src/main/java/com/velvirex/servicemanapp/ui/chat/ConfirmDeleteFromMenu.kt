/*
 * Called from the message menu with the delete scope. It closes any open image gallery and video
 * player, then stores the menu's message and the flag as the pending-delete pair.
 */
package com.velvirex.servicemanapp.ui.chat

import androidx.compose.runtime.MutableState
import com.velvirex.servicemanapp.models.ChatMessage

internal class ConfirmDeleteFromMenu(
    private val menuMessage: ChatMessage,
    private val imageGallery: MutableState<ImageGalleryState?>,
    private val playingVideo: MutableState<VideoPlayerState?>,
    private val pendingDelete: MutableState<Pair<ChatMessage, Boolean>?>,
) : (Boolean) -> Unit {
    override fun invoke(forEveryone: Boolean) {
        imageGallery.value = null; playingVideo.value = null
        pendingDelete.value = menuMessage to forEveryone
    }
}
