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

internal class MessageListItems(
    private val chatRows: List<ChatRow>,
    private val selectionMode: Boolean,
    private val selectedIdsDelegate: MutableState<Set<Long>>,
    private val highlightMessageIdDelegate: MutableState<Long?>,
    private val selectedMessageForMenuDelegate: MutableState<ChatMessage?>,
    private val reactionTargetDelegate: MutableState<ChatMessage?>,
    private val viewModel: ServiceManChatViewModel,
    private val context: Context,
    private val chatListScope: CoroutineScope,
    private val listState: LazyListState,
    private val playingMessageIdDelegate: State<Long?>,
    private val isAudioPlayingDelegate: State<Boolean>,
    private val playbackProgressDelegate: State<Float>,
    private val playingVideoDelegate: MutableState<VideoPlayerState?>,
    private val imageGalleryDelegate: MutableState<ImageGalleryState?>,
) : (LazyListScope) -> Unit
{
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
                    if (message.isOrderDetails) {
                        OrderDetailsCard(message)
                    } else {
                        MessageBubble(
                            message,
                            message.id != null && message.id in selectedIdsDelegate.value,
                            message.id != null && message.id == highlightMessageIdDelegate.value,
                            selectionMode,
                            SelectOrOpenMenu(
                                message,
                                selectionMode,
                                selectedIdsDelegate,
                                selectedMessageForMenuDelegate
                            ),
                            StartSelection(
                                message,
                                selectedIdsDelegate,
                                reactionTargetDelegate,
                                selectedMessageForMenuDelegate
                            ),
                            ToggleHeart(selectionMode, message, viewModel),
                            ToggleReaction(selectionMode, message, viewModel),
                            ReplyToMessage(selectionMode, viewModel, message),
                            JumpToReply(
                                chatRows,
                                context,
                                chatListScope,
                                listState,
                                highlightMessageIdDelegate
                            ),
                            playingMessageIdDelegate.value,
                            isAudioPlayingDelegate.value,
                            playbackProgressDelegate.value,
                            PlayVoice(viewModel, message),
                            SeekVoice(viewModel),
                            RetryMessage(viewModel, message),
                            OpenMedia(viewModel, message),
                            remember { PlayVideo(playingVideoDelegate) }
                        )
                    }
                }
                is ChatRow.Album -> {
                    ImageAlbumBubble(
                        row.messages,
                        selectionMode,
                        selectedIdsDelegate.value,
                        remember { ToggleAlbumImageSelection(selectedIdsDelegate) },
                        // Rebuilt only when the album row itself changes.
                        remember(row) {
                            SelectAlbum(
                                row,
                                selectedIdsDelegate,
                                reactionTargetDelegate
                            )
                        },
                        ToggleAlbumHeart(selectionMode, viewModel),
                        ToggleAlbumReaction(selectionMode, viewModel),
                        remember { OpenImageGallery(imageGalleryDelegate) }
                    )
                }
                else -> {}
            }
        }
    }
}
