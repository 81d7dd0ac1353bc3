/*
 * Gives null as the content type for any item, so all items share one null type.
 */
package com.velvirex.servicemanapp.ui.home

object NoContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
