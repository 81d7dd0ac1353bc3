/*
 * Closes the video player by setting the shared playing-video state to null.
 */
package com.velvirex.servicemanapp.ui.chat

import androidx.compose.runtime.MutableState

internal class CloseVideoPlayer(
    private val playingVideo: MutableState<VideoPlayerState?>
) : () -> Unit {
    override fun invoke() {
        playingVideo.value = null
    }
}
