/*
 * Callback object that scrolls the chat list to the message with the given reply id. It delegates
 * to jumpToRepliedMessage with the rows, list state, coroutine scope and highlight state it
 * captured.
 */
package com.velvirex.servicemanapp.ui.chat

import android.content.Context

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class JumpToReply(
    private val chatRows: List<ChatRow>,
    private val context: Context,
    private val chatListScope: CoroutineScope,
    private val listState: LazyListState,
    private val highlightMessageIdState: MutableState<Long?>,
) : (Long) -> Unit {
    override fun invoke(replyId: Long) {
        jumpToRepliedMessage(chatRows, context, chatListScope, listState, highlightMessageIdState, replyId)
    }
}
