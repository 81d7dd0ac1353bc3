/*
 * Closes the message menu by setting the shared selected-message state back to null.
 */
package com.velvirex.servicemanapp.ui.chat

import androidx.compose.runtime.MutableState
import com.velvirex.servicemanapp.models.ChatMessage

internal class CloseMessageMenu(
    private val selectedMessageForMenu: MutableState<ChatMessage?>,
) : () -> Unit {
    override fun invoke() { selectedMessageForMenu.value = null }
}
