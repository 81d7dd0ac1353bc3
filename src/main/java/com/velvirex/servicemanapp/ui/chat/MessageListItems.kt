/*
 * Fills the chat's lazy column with one item per ChatRow, keyed by ChatRowKey. Headers become date
 * labels, and single rows become order cards or message bubbles. Album rows become image grids,
 * and rows of any other kind render nothing. Each callback is a small action object built from the
 * captured view model and the shared Compose states, so all actions read and write the same
 * selection, highlight, menu, reaction, video and gallery state.
 */
package com.velvirex.servicemanapp.ui.chat

import android.content.Context

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.velvirex.servicemanapp.models.ChatMessage

import kotlinx.coroutines.CoroutineScope

/**
 * The State parameters are read inside item content, so a change to them recomposes the items that
 * read them.
 */
internal class MessageListItems(
    private val chatRows: List<ChatRow>,
    private val selectionMode: Boolean,
    private val selectedIds: MutableState<Set<Long>>,
    private val highlightMessageId: MutableState<Long?>,
    private val selectedMessageForMenu: MutableState<ChatMessage?>,
    private val reactionTarget: MutableState<ChatMessage?>,
    private val viewModel: ServiceManChatViewModel,
    private val context: Context,
    private val chatListScope: CoroutineScope,
    private val listState: LazyListState,
    private val playingMessageId: State<Long?>,
    private val isAudioPlaying: State<Boolean>,
    private val playbackProgress: State<Float>,
    private val playingVideo: MutableState<VideoPlayerState?>,
    private val imageGallery: MutableState<ImageGalleryState?>,
) : (LazyListScope) -> Unit
{
    // Stable keys let Compose keep each row's item state and scroll position tied to that row when
    // rows are inserted or removed before it.
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.items(
            items = chatRows,
            key = ChatRowKey,
        ) { row ->
            when (row) {
                is ChatRow.Header -> {
                    DateHeader(row.text)
                }
                is ChatRow.Single -> {
                    val message = row.message
                    // Order rows get the card instead of a bubble, so they have no gestures,
                    // selection, reactions or replies.
                    if (message.isOrderDetails) {
                        OrderDetailsCard(message)
                    } else {
                        // Selection and highlight both need a non-null id, so a message without an
                        // id never shows as selected or highlighted. The action objects are
                        // rebuilt on every recomposition of the item, except PlayVideo, which is
                        // remembered once for the item.
                        MessageBubble(
                            message,
                            message.id != null && message.id in selectedIds.value,
                            message.id != null && message.id == highlightMessageId.value,
                            selectionMode,
                            SelectOrOpenMenu(
                                message,
                                selectionMode,
                                selectedIds,
                                selectedMessageForMenu
                            ),
                            StartSelection(
                                message,
                                selectedIds,
                                reactionTarget,
                                selectedMessageForMenu
                            ),
                            ToggleHeart(selectionMode, message, viewModel),
                            ToggleReaction(selectionMode, message, viewModel),
                            ReplyToMessage(selectionMode, viewModel, message),
                            JumpToReply(
                                chatRows,
                                context,
                                chatListScope,
                                listState,
                                highlightMessageId
                            ),
                            playingMessageId.value,
                            isAudioPlaying.value,
                            playbackProgress.value,
                            PlayVoice(viewModel, message),
                            SeekVoice(viewModel),
                            RetryMessage(viewModel, message),
                            OpenMedia(viewModel, message),
                            remember { PlayVideo(playingVideo) }
                        )
                    }
                }
                is ChatRow.Album -> {
                    // The toggle and gallery callbacks are remembered without keys and keep their
                    // first instance for the item's lifetime; they capture only the state holders
                    // passed in.
                    ImageAlbumBubble(
                        row.messages,
                        selectionMode,
                        selectedIds.value,
                        remember { ToggleAlbumImageSelection(selectedIds) },
                        // Rebuilt only when the album row itself changes.
                        remember(row) {
                            // Remembered with the row as key, so a new SelectAlbum holding the
                            // current album is made whenever the row value changes.
                            SelectAlbum(
                                row,
                                selectedIds,
                                reactionTarget
                            )
                        },
                        ToggleAlbumHeart(selectionMode, viewModel),
                        ToggleAlbumReaction(selectionMode, viewModel),
                        remember { OpenImageGallery(imageGallery) }
                    )
                }
                else -> {}
            }
        }
    }
}
