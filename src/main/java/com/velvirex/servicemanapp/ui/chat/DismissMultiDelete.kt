/*
 * Cancels the multi-delete prompt by setting its flag to false; the selection is kept.
 */
package com.velvirex.servicemanapp.ui.chat

import androidx.compose.runtime.MutableState

internal class DismissMultiDelete(private val pendingMultiDelete: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        pendingMultiDelete.value = false
    }
}
