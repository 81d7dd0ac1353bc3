/*
 * Builds an emoji picker view for a given Context and wires it so that each picked emoji's string
 * is passed to the callback.
 */
package com.velvirex.servicemanapp.ui.chat

import android.content.Context
import androidx.emoji2.emojipicker.EmojiPickerView

internal class CreateEmojiPicker(
    private val onPick: (String) -> Unit
) : (Context) -> EmojiPickerView {
    override fun invoke(context: Context): EmojiPickerView {
        return EmojiPickerView(context).apply {
            setOnEmojiPickedListener { item ->
                onPick(item.emoji)
            }
        }
    }
}
