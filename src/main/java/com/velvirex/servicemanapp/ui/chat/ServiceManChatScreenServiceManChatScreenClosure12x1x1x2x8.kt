package com.velvirex.servicemanapp.ui.chat

internal class ServiceManChatScreenServiceManChatScreenClosure12x1x1x2x8(
    private val viewModel: ServiceManChatViewModel,
) : (Float) -> Unit {
    override fun invoke(it: Float) {
        viewModel.seekAudio(it)
    }
}
