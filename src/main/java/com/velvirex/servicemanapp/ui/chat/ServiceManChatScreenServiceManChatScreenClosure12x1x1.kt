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

internal class ServiceManChatScreenServiceManChatScreenClosure12x1x1(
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
            key = ServiceManChatScreenServiceManChatScreenClosure12x1x1x1,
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
                            ServiceManChatScreenServiceManChatScreenClosure12x1x1x2x1(
                                message,
                                selectionMode,
                                selectedIdsDelegate,
                                selectedMessageForMenuDelegate
                            ),
                            ServiceManChatScreenServiceManChatScreenClosure12x1x1x2x2(
                                message,
                                selectedIdsDelegate,
                                reactionTargetDelegate,
                                selectedMessageForMenuDelegate
                            ),
                            ServiceManChatScreenServiceManChatScreenClosure12x1x1x2x3(selectionMode, message, viewModel),
                            ServiceManChatScreenServiceManChatScreenClosure12x1x1x2x4(selectionMode, message, viewModel),
                            ServiceManChatScreenServiceManChatScreenClosure12x1x1x2x5(selectionMode, viewModel, message),
                            ServiceManChatScreenServiceManChatScreenClosure12x1x1x2x6(
                                chatRows,
                                context,
                                chatListScope,
                                listState,
                                highlightMessageIdDelegate
                            ),
                            playingMessageIdDelegate.value,
                            isAudioPlayingDelegate.value,
                            playbackProgressDelegate.value,
                            ServiceManChatScreenServiceManChatScreenClosure12x1x1x2x7(viewModel, message),
                            ServiceManChatScreenServiceManChatScreenClosure12x1x1x2x8(viewModel),
                            ServiceManChatScreenServiceManChatScreenClosure12x1x1x2x9(viewModel, message),
                            ServiceManChatScreenServiceManChatScreenClosure12x1x1x2x10(viewModel, message),
                            remember { ServiceManChatScreenServiceManChatScreenClosure12x1x1x2x11x1(playingVideoDelegate) }
                        )
                    }
                }
                is ChatRow.Album -> {
                    ImageAlbumBubble(
                        row.messages,
                        selectionMode,
                        selectedIdsDelegate.value,
                        remember { ServiceManChatScreenServiceManChatScreenClosure12x1x1x2x12x1(selectedIdsDelegate) },
                        // Rebuilt only when the album row itself changes.
                        remember(row) {
                            ServiceManChatScreenServiceManChatScreenClosure12x1x1x2x13x1(
                                row,
                                selectedIdsDelegate,
                                reactionTargetDelegate
                            )
                        },
                        ServiceManChatScreenServiceManChatScreenClosure12x1x1x2x14(selectionMode, viewModel),
                        ServiceManChatScreenServiceManChatScreenClosure12x1x1x2x15(selectionMode, viewModel),
                        remember { ServiceManChatScreenServiceManChatScreenClosure12x1x1x2x16x1(imageGalleryDelegate) }
                    )
                }
                else -> {}
            }
        }
    }
}
