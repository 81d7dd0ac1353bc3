package com.velvirex.servicemanapp.ui.chat

internal class ReactionPickerCommonQuickReactionBarClosure2x1x1x1x1(
    private val onPick: (String) -> Unit,
    private val emoji: String
) : () -> Unit {
    override fun invoke() = onPick(emoji)
}
