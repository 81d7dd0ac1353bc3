/*
 * Cancels a single-message delete by clearing the pending message-and-scope pair, without calling
 * the view model.
 */
package com.velvirex.servicemanapp.ui.chat

import androidx.compose.runtime.MutableState
import com.velvirex.servicemanapp.models.ChatMessage

internal class DismissDelete(
    private val pendingDelete: MutableState<Pair<ChatMessage, Boolean>?>,
) : () -> Unit {
    override fun invoke() { pendingDelete.value = null }
}
