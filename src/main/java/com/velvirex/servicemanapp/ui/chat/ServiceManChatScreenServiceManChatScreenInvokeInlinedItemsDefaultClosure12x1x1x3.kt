package com.velvirex.servicemanapp.ui.chat

class ServiceManChatScreenServiceManChatScreenInvokeInlinedItemsDefaultClosure12x1x1x3(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
