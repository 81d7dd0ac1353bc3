package com.velvirex.servicemanapp.ui.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.velvirex.servicemanapp.models.ChatMessage

internal class ReplyFromMenu(
    private val viewModel: ServiceManChatViewModel,
    private val menuMessage: ChatMessage,
    private val imageGallery: MutableState<ImageGalleryState?>,
    private val playingVideo: MutableState<VideoPlayerState?>,
    private val focusComposerTick: MutableIntState
) : () -> Unit {
    override fun invoke() {
        imageGallery.value = null
        playingVideo.value = null
        viewModel.setReplyTo(menuMessage)
        focusComposerTick.intValue = focusComposerTick.intValue + 1
    }
}
