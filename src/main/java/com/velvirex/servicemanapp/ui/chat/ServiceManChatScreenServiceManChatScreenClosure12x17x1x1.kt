package com.velvirex.servicemanapp.ui.chat

import androidx.compose.runtime.MutableState

internal class ServiceManChatScreenServiceManChatScreenClosure12x17x1x1(
    private val playingVideo: MutableState<VideoPlayerState?>
) : () -> Unit {
    override fun invoke() {
        playingVideo.value = null
    }
}
