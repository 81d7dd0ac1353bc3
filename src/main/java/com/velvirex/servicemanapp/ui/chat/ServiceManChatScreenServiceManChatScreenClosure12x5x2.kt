package com.velvirex.servicemanapp.ui.chat

import androidx.compose.runtime.MutableState
import com.velvirex.servicemanapp.models.ChatMessage
import kotlin.collections.listOf

internal class ServiceManChatScreenServiceManChatScreenClosure12x5x2(
    private val menuMessage: com.velvirex.servicemanapp.models.ChatMessage,
    private val imageGallery: MutableState<ImageGalleryState?>,
    private val playingVideo: MutableState<VideoPlayerState?>,
    private val messagesToForward: MutableState<List<com.velvirex.servicemanapp.models.ChatMessage>?>
) : () -> Unit {
    override fun invoke() {
        imageGallery.value = null
        playingVideo.value = null
        messagesToForward.value = listOf(menuMessage)
    }
}
