package com.velvirex.servicemanapp.ui.chat

class ServiceManChatScreenServiceManChatScreenInvokeInlinedItemsDefaultClosure12x1x1x2(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
