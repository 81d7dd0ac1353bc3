package com.velvirex.servicemanapp.ui.chat

import com.velvirex.servicemanapp.models.Conversation

internal class ServiceManChatListScreenServiceManChatListScreenInvokeInlinedItemsDefaultClosure4x1x3x6(
    private val key: Function1<Conversation, Any?>,
    private val items: List<Conversation>
) : Function1<Int, Any?> {
    override fun invoke(it: Int): Any? {
        return key.invoke(items[it])
    }
}
