package com.velvirex.servicemanapp.ui.chat

internal class PickQuickEmoji(
    private val onPick: (String) -> Unit,
    private val emoji: String
) : () -> Unit {
    override fun invoke() = onPick(emoji)
}
