package com.velvirex.servicemanapp.ui.chat

internal object ServiceManChatScreenServiceManChatScreenClosure12x3x2 : () -> Unit {
    override fun invoke() {
        // no-op
    }
}
