package com.velvirex.servicemanapp.ui.chat

import androidx.compose.runtime.MutableState
import com.velvirex.servicemanapp.models.ChatMessage

// Plays a bubble's video in the player.
internal class PlayVideo(
    private val playingVideo: MutableState<VideoPlayerState?>,
) : (ChatMessage, String) -> Unit {
    override fun invoke(message: ChatMessage, url: String) {
        playingVideo.value = VideoPlayerState(message, url)
    }
}
