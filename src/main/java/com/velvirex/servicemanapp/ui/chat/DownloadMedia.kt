/*
 * Asks the chat view model to download the media of the message the menu was opened for.
 */
package com.velvirex.servicemanapp.ui.chat

import com.velvirex.servicemanapp.models.ChatMessage

internal class DownloadMedia(
    private val viewModel: ServiceManChatViewModel,
    private val menuMessage: ChatMessage,
) : () -> Unit {
    override fun invoke() {
        viewModel.downloadMedia(menuMessage)
    }
}
