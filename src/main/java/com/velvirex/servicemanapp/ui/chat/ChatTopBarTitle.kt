/*
 * Draws the chat screen's top bar title: a round avatar, then the partner's name over a one-line
 * status. The avatar and the name column both call `onPartnerClick`. The typing, online and
 * last-seen values are held as State and read inside `invoke`, so the title recomposes when they
 * change without the object being rebuilt.
 */
package com.velvirex.servicemanapp.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.velvirex.servicemanapp.R
import com.velvirex.servicemanapp.ui.theme.PrimaryOrange
import com.velvirex.servicemanapp.ui.theme.VerifiedGreen
import com.velvirex.servicemanapp.ui.theme.TextSecondary
import com.velvirex.servicemanapp.ui.theme.TextPrimary
import com.velvirex.servicemanapp.utils.ChatUtils

internal class ChatTopBarTitle(
    private val partnerAvatar: String,
    private val onPartnerClick: () -> Unit,
    private val partnerName: String,
    private val isTyping: State<Boolean>,
    private val isOnline: State<Boolean>,
    private val partnerLastSeen: State<String>
) {

    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 1. Avatar
            val partnerImageModel = remember(partnerAvatar) {
                // The image model is computed once per `partnerAvatar`; a blank URL falls back to
                // the default drawable so AsyncImage gets a resource instead of an empty string.
                val url = ChatUtils.getFullMediaUrl(partnerAvatar, "uploads/profile/")
                url.takeIf { it.isNotBlank() } ?: R.drawable.ic_user_default
            }

            // `error` covers a URL that is present but fails to load, the case the remembered
            // fallback above cannot catch.
            AsyncImage(
                model = partnerImageModel,
                contentDescription = null,
                modifier = Modifier
                    .size(45.dp)
                    .clip(CircleShape)
                    .clickable(onClick = onPartnerClick),
                contentScale = ContentScale.Crop,
                error = painterResource(R.drawable.ic_user_default)
            )

            Spacer(modifier = Modifier.width(12.dp))

            // 2. Name and Status
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable(onClick = onPartnerClick),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The name is limited to one line and ends with an ellipsis, so a long name cannot
                // push the status line out of the bar.
                Text(
                    text = partnerName,
                    color = TextPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )

                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The first true branch wins: with typing and online both true, only
                    // "typing..." is shown.
                    when {
                        isTyping.value -> {
                            Text("typing...", color = PrimaryOrange, fontSize = 12.sp, maxLines = 1)
                        }

                        isOnline.value -> {
                            Box(Modifier.size(8.dp).clip(CircleShape).background(VerifiedGreen))
                            Spacer(modifier = Modifier.width(6.dp))
                            Text("Online", color = VerifiedGreen, fontSize = 12.sp, maxLines = 1)
                        }

                        else -> {
                            // An empty last-seen string shows "Last seen recently"; any other
                            // value is shown as given, with no formatting here.
                            val timeText: String = if (partnerLastSeen.value.isEmpty())
                                "Last seen recently" else partnerLastSeen.value

                            Text(
                                text = timeText,
                                color = TextSecondary,
                                fontSize = 12.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
            }
        }
    }
}
