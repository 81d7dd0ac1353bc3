package com.velvirex.servicemanapp.ui.chat

// Content type for list items: always none
object ServiceManChatListScreenServiceManChatListScreenInvokeInlinedItemsDefaultClosure4x1x3x1 : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
