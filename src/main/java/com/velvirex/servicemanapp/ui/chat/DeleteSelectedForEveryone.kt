/*
 * Deletes every selected message for everyone, with one view-model call per id. It then empties
 * the selection and closes the multi-delete prompt.
 */
package com.velvirex.servicemanapp.ui.chat

import androidx.compose.runtime.MutableState

internal class DeleteSelectedForEveryone(
    private val selectedIds: MutableState<Set<Long>>,
    private val viewModel: ServiceManChatViewModel,
    private val pendingMultiDelete: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        selectedIds.value.forEach {
            viewModel.deleteMessage(it, forEveryone = true)
        }
        selectedIds.value = emptySet()
        pendingMultiDelete.value = false
    }
}
