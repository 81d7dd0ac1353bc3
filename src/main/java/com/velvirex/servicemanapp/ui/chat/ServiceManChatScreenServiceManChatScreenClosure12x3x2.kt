package com.velvirex.servicemanapp.ui.chat

internal object ServiceManChatScreenServiceManChatScreenClosure12x3x2 : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke() {
        // no-op
    }
}
