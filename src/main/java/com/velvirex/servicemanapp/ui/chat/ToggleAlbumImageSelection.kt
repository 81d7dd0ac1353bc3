package com.velvirex.servicemanapp.ui.chat

import androidx.compose.runtime.MutableState

// Album tap in selection mode: toggles that image in the selection.
internal class ToggleAlbumImageSelection(
    private val selectedIds: MutableState<Set<Long>>,
) : (Long) -> Unit {
    override fun invoke(id: Long) {
        // A second tap on the same id removes it again, restoring the earlier set.
        selectedIds.value = if (id in selectedIds.value) selectedIds.value - id else selectedIds.value + id
    }
}
