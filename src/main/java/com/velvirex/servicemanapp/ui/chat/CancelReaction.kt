/*
 * Cancels a reaction by clearing both the target message and the selected ids, so any selection
 * made with it is dropped too.
 */
package com.velvirex.servicemanapp.ui.chat

import androidx.compose.runtime.MutableState
import com.velvirex.servicemanapp.models.ChatMessage

internal class CancelReaction(
    private val reactionTarget: MutableState<ChatMessage?>,
    private val selectedIds: MutableState<Set<Long>>
) : () -> Unit {
    override fun invoke() {
        reactionTarget.value = null
        selectedIds.value = emptySet()
    }
}
