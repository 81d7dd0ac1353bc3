/*
 * A stateless singleton no-op callback that can be passed where a statement callback is required.
 */
package com.velvirex.servicemanapp.ui.home

internal data object EmptyStatementCallback : () -> Unit {
    override fun invoke() {}
}
