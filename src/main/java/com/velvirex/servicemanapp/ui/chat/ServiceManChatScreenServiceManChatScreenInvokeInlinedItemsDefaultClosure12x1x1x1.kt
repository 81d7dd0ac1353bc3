package com.velvirex.servicemanapp.ui.chat

object ServiceManChatScreenServiceManChatScreenInvokeInlinedItemsDefaultClosure12x1x1x1 : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
