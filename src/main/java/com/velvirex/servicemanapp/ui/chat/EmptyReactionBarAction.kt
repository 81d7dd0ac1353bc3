/*
 * Shared action object for the reaction bar that does nothing when invoked.
 */
package com.velvirex.servicemanapp.ui.chat

internal object EmptyReactionBarAction : () -> Unit {
    override fun invoke() {
        // no-op
    }
}
