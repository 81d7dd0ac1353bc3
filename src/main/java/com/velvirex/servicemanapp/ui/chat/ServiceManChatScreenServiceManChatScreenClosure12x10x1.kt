package com.velvirex.servicemanapp.ui.chat

import androidx.compose.runtime.MutableState

internal class ServiceManChatScreenServiceManChatScreenClosure12x10x1(private val pendingMultiDeleteDelegate: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        pendingMultiDeleteDelegate.value = false
    }
}
