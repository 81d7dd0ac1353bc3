package com.velvirex.servicemanapp.ui.chat

import androidx.compose.runtime.MutableState
import com.velvirex.servicemanapp.models.ChatMessage

// Tap on a bubble: toggles it in selection mode, otherwise opens its action menu.
internal class SelectOrOpenMenu(
    private val message: ChatMessage,
    private val selectionMode: Boolean,
    private val selectedIds: MutableState<Set<Long>>,
    private val selectedMessageForMenu: MutableState<ChatMessage?>,
) : () -> Unit {
    override fun invoke() {
        val id = message.id ?: return
        if (selectionMode) {
            selectedIds.value = if (id in selectedIds.value) selectedIds.value - id else selectedIds.value + id
        } else {
            selectedMessageForMenu.value = message
        }
    }
}
