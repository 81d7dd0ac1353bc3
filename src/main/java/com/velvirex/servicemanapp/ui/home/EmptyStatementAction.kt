/*
 * A stateless singleton no-op action that can stand in wherever a statement handler is required.
 */
package com.velvirex.servicemanapp.ui.home

internal data object EmptyStatementAction : () -> Unit {
    override fun invoke() {}
}
