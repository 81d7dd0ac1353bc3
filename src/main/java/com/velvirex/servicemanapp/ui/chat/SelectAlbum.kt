package com.velvirex.servicemanapp.ui.chat

import androidx.compose.runtime.MutableState
import com.velvirex.servicemanapp.models.ChatMessage

// Album long-press: selects the album's images and makes its first image the reaction target.
internal class SelectAlbum(
    private val row: ChatRow.Album,
    private val selectedIds: MutableState<Set<Long>>,
    private val reactionTarget: MutableState<ChatMessage?>,
) : () -> Unit {
    override fun invoke() {
        selectedIds.value = row.messages.mapNotNull { it.id }.toSet()
        reactionTarget.value = row.messages.first()
    }
}
