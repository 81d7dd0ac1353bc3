/*
 * Returns the key for an index by applying `key` to the item at that index; an out-of-range index
 * throws.
 */
package com.velvirex.servicemanapp.ui.chat

class ChatRowKeyAtIndex(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
