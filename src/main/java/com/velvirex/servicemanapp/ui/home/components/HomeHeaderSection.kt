/*
 * Lays out the greeting row of the home header: an avatar with the rider's name and phone that
 * opens the profile, a Chat button with an unread badge, and a notification bell. The component
 * keeps no state. Every value and click handler comes from the caller, so the badge follows
 * unreadCount exactly as it is passed in. The bell's handler has a default, so callers may leave
 * it out.
 */
package com.velvirex.servicemanapp.ui.home.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvirex.servicemanapp.R
import com.velvirex.servicemanapp.ui.components.ServiceManProfileAvatar

/** The greeting row inside Home's orange header: avatar, name and phone, chats with their unread badge, bell. */
@Composable
fun HomeHeaderSection(
    userName: String,
    userPhone: String,
    onProfileClick: () -> Unit,
    onChatListClick: () -> Unit,
    onNotificationClick: () -> Unit = EmptyNotificationAction,
    unreadCount: Int = 0
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the greeting whatever width the Chat button and the bell leave over,
        // and the whole avatar-and-text block is one click target for the profile.
        Row(modifier = Modifier.weight(1f).clickable(onClick = onProfileClick), verticalAlignment = Alignment.CenterVertically) {
            // The avatar is given only a size here, with no name.
            ServiceManProfileAvatar(size = 44.dp)
            Spacer(Modifier.width(10.dp))
            Column {
                // Name and phone are printed exactly as passed in, so an empty name shows "Hello,
                // ".
                Text("Hello, $userName", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 17.sp)
                Text(userPhone, color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
            }
        }
        // The Box lets the badge be drawn over the Chat button's top-right corner instead of
        // taking space in the row.
        Box {
            TextButton(onClick = onChatListClick) {
                Icon(painterResource(R.drawable.ic_chat), contentDescription = "Messages", tint = Color.White)
                Text("Chat", color = Color.White)
            }
            // The badge appears only for a positive count and shows the full number, for example
            // "120", without any cap.
            if (unreadCount > 0) {
                Text(
                    "$unreadCount",
                    color = Color.White,
                    fontSize = 10.sp,
                    modifier = Modifier.align(Alignment.TopEnd).background(Color.Red, CircleShape).padding(horizontal = 5.dp)
                )
            }
        }
        // The bell uses onNotificationClick, which falls back to EmptyNotificationAction when the
        // caller passes none.
        IconButton(onClick = onNotificationClick) {
            Icon(Icons.Default.Notifications, contentDescription = "Notifications", tint = Color.White, modifier = Modifier.size(24.dp))
        }
    }
}
