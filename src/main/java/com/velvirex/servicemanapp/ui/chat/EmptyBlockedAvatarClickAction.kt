/*
 * Shared click handler object that does nothing when invoked.
 */
package com.velvirex.servicemanapp.ui.chat

internal object EmptyBlockedAvatarClickAction : () -> Unit {
    // No-op action
    override fun invoke() {
    }
}
