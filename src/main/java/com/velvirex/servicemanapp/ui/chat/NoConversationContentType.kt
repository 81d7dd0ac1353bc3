package com.velvirex.servicemanapp.ui.chat

// Content type for list items: always none
object NoConversationContentType : (Any?) -> Nothing? {
    /**
     * Every conversation row shares one content type, so rows can reuse each other's layouts.
     */
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
