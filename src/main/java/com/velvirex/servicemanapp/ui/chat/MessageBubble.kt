/*
 * Draws the chat's rows: date headers, order cards, single message bubbles and two-column image
 * albums. It also holds the helper that scrolls to a replied-to message and briefly highlights it.
 * Apart from a swipe counter, the bubbles hold no state of their own. Selection, highlight,
 * playback and reaction state all arrive as parameters, and every user action leaves through a
 * callback. Media paths become full URLs through ChatUtils, with a folder prefix for each media
 * kind.
 */
package com.velvirex.servicemanapp.ui.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.velvirex.servicemanapp.models.ChatMessage
import com.velvirex.servicemanapp.ui.theme.PrimaryOrange
import com.velvirex.servicemanapp.ui.theme.TextSecondary
import com.velvirex.servicemanapp.ui.theme.TextPrimary
import com.velvirex.servicemanapp.utils.ChatUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Scrolls to the message a reply quotes and highlights it for a moment. */
internal fun jumpToRepliedMessage(
    chatRows: List<ChatRow>,
    context: Context,
    scope: CoroutineScope,
    listState: LazyListState,
    highlightMessageId: MutableState<Long?>,
    replyId: Long
) {
    // Finds the first row that holds the replied-to message, either as a single row or as one
    // image inside an album. Example: if id 42 is the second image of the album at row 7, the
    // result is 7; with no match the result is -1.
    val index = chatRows.indexOfFirst { row ->
        (row is ChatRow.Single && row.message.id == replyId) || (row is ChatRow.Album && row.messages.any { it.id == replyId })
    }
    // When the quoted message is not among the loaded rows, the user gets a toast and nothing
    // scrolls.
    if (index < 0) {
        Toast.makeText(context, "Original message not found", Toast.LENGTH_SHORT).show()
        return
    }
    // The scroll is awaited before the highlight is set, so the highlight starts once the row has
    // been scrolled to. It is cleared 1500 ms later.
    scope.launch {
        listState.animateScrollToItem(index)
        highlightMessageId.value = replyId
        delay(1500)
        highlightMessageId.value = null
    }
}

/**
 * Centered, pill-shaped date label inside a full-width row.
 */
@Composable
fun DateHeader(text: String) {
    Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
        Text(text, color = TextSecondary, fontSize = 12.sp, modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(Color(0xFFF3F4F6)).padding(horizontal = 10.dp, vertical = 4.dp))
    }
}

/**
 * Full-width card with the order's service name, number, price and address, shown as
 * InjectOrderCard stored them, e.g. "Price: ৳ 500".
 */
@Composable
fun OrderDetailsCard(message: ChatMessage) {
    Card(Modifier.fillMaxWidth().padding(12.dp)) {
        Column(Modifier.padding(16.dp)) {
            Text(message.serviceName.orEmpty(), fontWeight = FontWeight.Bold)
            Text("Order #${message.orderId}", color = TextSecondary, fontSize = 13.sp)
            Text("Price: ${message.orderPrice}", fontSize = 13.sp)
            Text("Address: ${message.orderAddress}", fontSize = 13.sp)
        }
    }
}

/**
 * One chat message bubble, right-aligned for own messages and capped at 280 dp wide. Tap, long
 * press and double tap go to their callbacks. A horizontal swipe can trigger onSwipeReply. The
 * content is exactly one kind, checked in the order image, video, voice, document and then plain
 * text, so a message flagged as several kinds shows only the first match.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MessageBubble(
    message: ChatMessage,
    isSelected: Boolean,
    isHighlighted: Boolean,
    selectionMode: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onDoubleTap: () -> Unit,
    onReact: (String) -> Unit,
    onSwipeReply: () -> Unit,
    onReplyClick: (Long) -> Unit,
    playingMessageId: Long?,
    isAudioPlaying: Boolean,
    playbackProgress: Float,
    onPlayAudio: () -> Unit,
    onSeekAudio: (Float) -> Unit,
    onRetry: () -> Unit,
    onOpenMedia: () -> Unit,
    onPlayVideo: (ChatMessage, String) -> Unit
) {
    // Plain local that adds up the horizontal drag of one gesture; onDragEnd resets it to 0 after
    // each gesture.
    var dragged = 0f
    // Selection or highlight wins over ownership: a selected own message gets the light peach
    // background, not orange.
    val background = when {
        isSelected || isHighlighted -> Color(0xFFFFEDD5)
        message.isMine -> PrimaryOrange
        else -> Color(0xFFF3F4F6)
    }
    // White text only on the orange own bubble. Selected or highlighted bubbles switch to the
    // light background and so use the dark text color.
    val textColor = if (message.isMine && !isSelected && !isHighlighted) Color.White else TextPrimary
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 3.dp)
            .pointerInput(selectionMode) {
                // Signed deltas are summed, so right moves count up and left moves count down.
                // Only a net rightward drag over 120 px at release triggers reply. Example: 150
                // right then 40 left gives 110, which is no reply. The detector restarts whenever
                // selectionMode changes.
                detectHorizontalDragGestures(onDragEnd = { if (dragged > 120f) onSwipeReply(); dragged = 0f }) { _, amount -> dragged += amount }
            },
        horizontalArrangement = if (message.isMine) Arrangement.End else Arrangement.Start
    ) {
        Column(
            Modifier.widthIn(max = 280.dp).clip(RoundedCornerShape(14.dp)).background(background)
                .combinedClickable(onClick = onClick, onLongClick = onLongClick, onDoubleClick = onDoubleTap)
                .padding(10.dp)
        ) {
            // Quoted reply preview, shown only when replyToId is set. Tapping it passes that id to
            // onReplyClick, which MessageListItems wires to JumpToReply.
            message.replyToId?.let { replyId ->
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(Color(0x22000000)).clickable { onReplyClick(replyId) }.padding(6.dp)) {
                    Text(message.replyToName.orEmpty(), color = textColor, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    Text(message.replyToMessage.orEmpty(), color = textColor, fontSize = 12.sp, maxLines = 2)
                }
            }
            when {
                // Images and documents open through onOpenMedia. Videos pass the message and its
                // full URL to onPlayVideo.
                message.isImage -> AsyncImage(ChatUtils.getFullMediaUrl(message.imageUrl, "uploads/chat/"), "Image", Modifier.size(200.dp).clickable(onClick = onOpenMedia))
                message.isVideo -> Text("▶ Video", color = textColor, modifier = Modifier.clickable {
                    onPlayVideo(message, ChatUtils.getFullMediaUrl(message.videoPath, "uploads/video/"))
                })
                message.isVoice -> Row(verticalAlignment = Alignment.CenterVertically) {
                    // The pause glyph shows only when this message is the one loaded in the player
                    // and audio is playing; a loaded but paused message shows play.
                    val playing = playingMessageId == message.id && isAudioPlaying
                    Text(if (playing) "❚❚" else "▶", color = textColor, modifier = Modifier.clickable(onClick = onPlayAudio).padding(end = 8.dp))
                    // The slider follows the shared progress only for the loaded message; every
                    // other voice bubble sits at 0. The Slider uses its default 0 to 1 range, and
                    // drags go straight to onSeekAudio.
                    Slider(if (playingMessageId == message.id) playbackProgress else 0f, onSeekAudio, Modifier.widthIn(max = 160.dp))
                    Text(message.duration.orEmpty(), color = textColor, fontSize = 11.sp)
                }
                message.isDocument -> Text("📄 " + (message.documentName ?: "Document"), color = textColor, modifier = Modifier.clickable(onClick = onOpenMedia))
                else -> Text(message.content.orEmpty(), color = textColor)
            }
            // Groups reactions by emoji and shows each with its count. Example: two hearts and one
            // thumbs-up become "❤ 2" and "👍 1". Tapping a group sends that emoji to onReact.
            if (message.reactions.isNotEmpty()) {
                Row {
                    message.reactions.groupBy { it.emoji }.forEach { (emoji, list) ->
                        Text("$emoji ${list.size}", fontSize = 12.sp, modifier = Modifier.clickable { onReact(emoji) }.padding(end = 6.dp))
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Formats the parsed epoch time as 12-hour time in the device's default time zone.
                // Example: 14:05 in that zone shows as "02:05 PM".
                Text(ChatUtils.parseIsoTimestamp(message.timestamp).let { SimpleDateFormat("hh:mm a", Locale.US).format(Date(it)) },
                    color = textColor, fontSize = 10.sp)
                // Delivery status and the retry link appear only on own messages. Retry appears
                // only when the status is exactly "failed".
                if (message.isMine) {
                    Text(" · " + message.status, color = textColor, fontSize = 10.sp)
                    if (message.status == "failed") Text(" Retry", color = textColor, fontSize = 10.sp, fontWeight = FontWeight.Bold, modifier = Modifier.clickable(onClick = onRetry))
                }
            }
        }
    }
}

/**
 * Grid of an album's images, two per row, with its reaction emojis below.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ImageAlbumBubble(
    messages: List<ChatMessage>,
    selectionMode: Boolean,
    selectedIds: Set<Long>,
    onToggleSelect: (Long) -> Unit,
    onLongPress: () -> Unit,
    onDoubleTap: (ChatMessage) -> Unit,
    onReact: (ChatMessage, String) -> Unit,
    onOpenImage: (List<ChatMessage>, Int) -> Unit
) {
    // The first message decides the album's side, so the list must be non-empty; first() throws on
    // an empty list.
    val mine = messages.first().isMine
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 3.dp), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start) {
        Column(Modifier.widthIn(max = 280.dp)) {
            // An image's position in the album is rowIndex * 2 + i, e.g. the second image of the
            // third row is index 5, which onOpenImage receives together with the whole album. In
            // selection mode a tap toggles that image's id instead, and images without an id
            // cannot be selected.
            messages.chunked(2).forEachIndexed { rowIndex, pair ->
                Row {
                    pair.forEachIndexed { i, m ->
                        AsyncImage(
                            ChatUtils.getFullMediaUrl(m.imageUrl, "uploads/chat/"), "Image",
                            Modifier.size(130.dp).padding(2.dp)
                                .background(if (m.id in selectedIds) Color(0xFFFFEDD5) else Color(0xFFF3F4F6))
                                .combinedClickable(
                                    onClick = { if (selectionMode) m.id?.let(onToggleSelect) else onOpenImage(messages, rowIndex * 2 + i) },
                                    onLongClick = onLongPress,
                                    onDoubleClick = { onDoubleTap(m) }
                                )
                        )
                    }
                }
            }
            // One tappable emoji per distinct message-and-emoji pair, without counts. The same
            // emoji on two different images therefore appears twice, and each copy reacts on its
            // own message.
            messages.flatMap { m -> m.reactions.map { m to it.emoji } }.distinct().forEach { (m, emoji) ->
                Text(emoji, modifier = Modifier.clickable { onReact(m, emoji) })
            }
        }
    }
}
