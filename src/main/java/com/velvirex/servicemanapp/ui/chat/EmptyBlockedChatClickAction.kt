/*
 * Shared click handler object that does nothing when invoked.
 */
package com.velvirex.servicemanapp.ui.chat

internal object EmptyBlockedChatClickAction : () -> Unit {
    // No-op action
    override fun invoke() {
    }
}
