package com.velvirex.servicemanapp.ui.chat

import androidx.compose.runtime.MutableState

internal class DeleteSelectedForMe(
    private val selectedIdsDelegate: MutableState<Set<Long>>,
    private val viewModel: ServiceManChatViewModel,
    private val pendingMultiDeleteDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        selectedIdsDelegate.value.forEach {
            viewModel.deleteMessage(it, forEveryone = false)
        }
        selectedIdsDelegate.value = emptySet()
        pendingMultiDeleteDelegate.value = false
    }
}
