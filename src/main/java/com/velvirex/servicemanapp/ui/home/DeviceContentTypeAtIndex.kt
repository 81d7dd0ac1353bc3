/*
 * Turns a list index into contentType(items[index]); an index outside items throws.
 */
package com.velvirex.servicemanapp.ui.home

class DeviceContentTypeAtIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
