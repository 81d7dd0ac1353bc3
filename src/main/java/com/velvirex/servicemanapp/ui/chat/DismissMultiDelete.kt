package com.velvirex.servicemanapp.ui.chat

import androidx.compose.runtime.MutableState

internal class DismissMultiDelete(private val pendingMultiDeleteDelegate: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        pendingMultiDeleteDelegate.value = false
    }
}
