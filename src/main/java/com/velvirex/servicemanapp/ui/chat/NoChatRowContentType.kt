/*
 * Content type function for chat rows that returns null for every row.
 */
package com.velvirex.servicemanapp.ui.chat

object NoChatRowContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
