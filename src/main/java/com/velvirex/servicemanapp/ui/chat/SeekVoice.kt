package com.velvirex.servicemanapp.ui.chat

internal class SeekVoice(
    private val viewModel: ServiceManChatViewModel,
) : (Float) -> Unit {
    override fun invoke(it: Float) {
        viewModel.seekAudio(it)
    }
}
