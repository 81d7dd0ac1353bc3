package com.velvirex.servicemanapp.ui.chat

import androidx.compose.runtime.MutableState

/**
 * Opens the emoji drawer; calling it again just leaves it open.
 */
internal class ShowEmojiDrawer(
    private val showDrawerState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDrawerState.value = true
    }
}
