/*
 * A stateless singleton no-op action that can be passed where a tab handler is required.
 */
package com.velvirex.servicemanapp.ui.home

internal data object EmptyTabAction : () -> Unit {
    override fun invoke() {}
}
