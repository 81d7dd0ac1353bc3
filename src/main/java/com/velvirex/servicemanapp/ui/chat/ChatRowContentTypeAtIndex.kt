/*
 * Returns the content type for a list index by applying `contentType` to the item at that index;
 * an index outside `items` throws IndexOutOfBoundsException.
 */
package com.velvirex.servicemanapp.ui.chat

class ChatRowContentTypeAtIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
