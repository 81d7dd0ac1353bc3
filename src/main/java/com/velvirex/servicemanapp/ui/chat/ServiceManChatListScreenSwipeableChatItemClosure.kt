package com.velvirex.servicemanapp.ui.chat

internal object ServiceManChatListScreenSwipeableChatItemClosure : () -> Unit {
    // No-op action
    override fun invoke() {
    }
}
