package com.velvirex.servicemanapp.ui.chat

import androidx.compose.runtime.MutableState

internal class DeleteSelectedForEveryone(
    private val selectedIdsDelegate: MutableState<Set<Long>>,
    private val viewModel: ServiceManChatViewModel,
    private val pendingMultiDeleteDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        selectedIdsDelegate.value.forEach {
            viewModel.deleteMessage(it, forEveryone = true)
        }
        selectedIdsDelegate.value = emptySet()
        pendingMultiDeleteDelegate.value = false
    }
}
