/*
 * Copies the menu message's content to the system clipboard as plain text labelled "message", then
 * shows a short "Copied" toast. The context's clipboard service is cast to ClipboardManager.
 */
package com.velvirex.servicemanapp.ui.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import com.velvirex.servicemanapp.models.ChatMessage

internal class CopyMessageText(
    private val context: Context,
    private val menuMessage: ChatMessage,
) : () -> Unit {
    override fun invoke() {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("message", menuMessage.content))
        Toast.makeText(context, "Copied", Toast.LENGTH_SHORT).show()
    }
}
