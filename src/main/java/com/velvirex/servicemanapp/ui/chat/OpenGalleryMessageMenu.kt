/*
 * Sets the given message as the one the message menu is shown for, in the same way as
 * OpenVideoMessageMenu.
 */
package com.velvirex.servicemanapp.ui.chat

import androidx.compose.runtime.MutableState
import com.velvirex.servicemanapp.models.ChatMessage

internal class OpenGalleryMessageMenu(
    private val selectedMessageForMenu: MutableState<ChatMessage?>
) : (ChatMessage) -> Unit {
    override fun invoke(msg: ChatMessage) {
        selectedMessageForMenu.value = msg
    }
}
