/*
 * Cancels the clear-chat confirmation by setting its shared flag to false.
 */
package com.velvirex.servicemanapp.ui.chat

import androidx.compose.runtime.MutableState

internal class DismissClearChat(
    private val confirmClearChat: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { confirmClearChat.value = false }
}
