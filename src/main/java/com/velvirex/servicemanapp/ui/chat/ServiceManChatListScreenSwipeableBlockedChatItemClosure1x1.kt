package com.velvirex.servicemanapp.ui.chat

internal object ServiceManChatListScreenSwipeableBlockedChatItemClosure1x1 : () -> Unit {
    // No-op action
    override fun invoke() {
    }
}
