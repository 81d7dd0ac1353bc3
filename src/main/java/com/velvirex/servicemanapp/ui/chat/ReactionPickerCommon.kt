/*
 * Provides the chat reaction picker: a rounded bar of quick emojis plus a button that opens a
 * bottom sheet holding a view built by CreateEmojiPicker. The bar owns one flag that decides
 * whether the sheet is shown. A pick from either the bar or the sheet reaches the caller through
 * the same onPick.
 */
package com.velvirex.servicemanapp.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

/** The quick reactions, with "+" for the full emoji picker. */
@Composable
fun QuickReactionBar(
    onPick: (String) -> Unit,
    modifier: Modifier = Modifier,
    emojis: List<String> = listOf("❤️", "😂", "😮", "😢", "🙏", "👍")
) {
    // The flag uses plain remember, so it is not saved across recreation.
    val showDrawer = remember { mutableStateOf(false) }
    Surface(modifier, shape = RoundedCornerShape(24.dp), shadowElevation = 6.dp) {
        Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            emojis.forEach { emoji -> AnimatedQuickEmoji(emoji, PickQuickEmoji(onPick, emoji)) }
            IconButton(ShowEmojiDrawer(showDrawer)) { Icon(Icons.Default.Add, "More reactions") }
        }
    }
    // A pick from the sheet clears the flag before forwarding the emoji, so the sheet closes on
    // every choice; dismissing only clears the flag.
    if (showDrawer.value) FullEmojiReactionDrawer({ showDrawer.value = false; onPick(it) }, { showDrawer.value = false })
}

@Composable
fun AnimatedQuickEmoji(emoji: String, onClick: () -> Unit) {
    // Both values start at rest, scale 1 and offset 0, so the emoji draws normally before and
    // after any animation.
    val scale = remember { Animatable(1f) }
    val translateY = remember { Animatable(0f) }
    // Keyed on the emoji, so each effect restarts when this slot gets a different emoji.
    LaunchedEffect(emoji, block = PopInEmoji(scale))
    LaunchedEffect(emoji, block = SlideUpEmoji(translateY))
    // The values are read inside graphicsLayer, so animation frames only redraw the layer.
    // clickable comes before padding, so the 6 dp ring is part of the touch target.
    Text(emoji, fontSize = 26.sp, modifier = Modifier
        .graphicsLayer { scaleX = scale.value; scaleY = scale.value; translationY = translateY.value }
        .clickable(onClick = onClick).padding(6.dp))
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FullEmojiReactionDrawer(onPick: (String) -> Unit, onDismiss: () -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        AndroidView(CreateEmojiPicker(onPick), Modifier.fillMaxWidth().height(360.dp))
    }
}
