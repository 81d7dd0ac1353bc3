package com.velvirex.servicemanapp.ui.chat

import androidx.compose.runtime.MutableState

internal class CancelMultiDelete(private val pendingMultiDeleteDelegate: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        pendingMultiDeleteDelegate.value = false
    }
}
