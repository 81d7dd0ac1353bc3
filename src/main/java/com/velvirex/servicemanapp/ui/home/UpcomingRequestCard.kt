package com.velvirex.servicemanapp.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvirex.servicemanapp.models.ParcelItem
import com.velvirex.servicemanapp.ui.home.components.formatArriveTime
import com.velvirex.servicemanapp.ui.home.components.formatPrice
import com.velvirex.servicemanapp.ui.home.components.formatServiceType
import com.velvirex.servicemanapp.ui.theme.PrimaryOrange
import com.velvirex.servicemanapp.ui.theme.TextPrimary
import com.velvirex.servicemanapp.ui.theme.TextSecondary

/** One order on Home: pending ones can be accepted or declined, current ones completed. */
@Composable
fun UpcomingRequestCard(
    order: ParcelItem,
    onAcceptClick: (ParcelItem) -> Unit,
    onDeclineClick: (ParcelItem) -> Unit,
    onCallClick: (String) -> Unit,
    onSendClick: () -> Unit,
    onOrderClick: (ParcelItem) -> Unit,
    onCompleteClick: (ParcelItem) -> Unit = {},
    conversationId: String? = null,
    lastMessage: String? = null,
    lastMessageTime: String? = null,
    unreadCount: Int = 0
) {
    // The whole card opens the order. The buttons inside handle their own taps.
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).clickable { onOrderClick(order) },
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(formatServiceType(order.serviceType), color = TextPrimary, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                Text(formatPrice(order.price), color = PrimaryOrange, fontWeight = FontWeight.Bold)
            }
            // orderId is preferred over id, and a null status is shown as "pending".
            Text("Order #${order.orderId ?: order.id} · ${order.status ?: "pending"}", color = TextSecondary, fontSize = 12.sp)
            Text(order.userName ?: "Customer", color = TextPrimary, modifier = Modifier.padding(top = 6.dp))
            Text(formatArriveTime(order.pickupTime, order.deliveryTime), color = TextSecondary, fontSize = 13.sp)
            order.address?.let { Text("Pickup: $it", fontSize = 13.sp, color = Color(0xFFD83C0B)) }
            order.deliveryAddress?.let { Text("Drop: $it", fontSize = 13.sp, color = Color(0xFF65A34E)) }
            // The chat preview appears only when both a conversation id and a last message exist.
            // A missing time adds nothing after the message.
            if (conversationId != null && lastMessage != null) {
                Row(modifier = Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("$lastMessage ${lastMessageTime.orEmpty()}", fontSize = 12.sp, color = TextSecondary, modifier = Modifier.weight(1f))
                    // The unread badge appears only for a count above zero.
                    if (unreadCount > 0) {
                        Box(Modifier.background(PrimaryOrange, CircleShape).padding(horizontal = 6.dp)) {
                            Text("$unreadCount", color = Color.White, fontSize = 11.sp)
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Call appears only for a non-blank phone number.
                order.userPhone?.takeIf { it.isNotBlank() }?.let { phone ->
                    TextButton(onClick = { onCallClick(phone) }) { Text("Call", color = PrimaryOrange) }
                }
                TextButton(onClick = onSendClick) { Text("Message", color = PrimaryOrange) }
            }
            val orange = ButtonDefaults.buttonColors(containerColor = PrimaryOrange, contentColor = Color.White)
            // The status decides the actions. Null or "pending" shows Decline and Accept, and
            // "rider_assigned" shows Mark as Delivered. Any other status shows no action button,
            // and matching is case-sensitive.
            when (order.status) {
                null, "pending" -> Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { onDeclineClick(order) }, modifier = Modifier.weight(1f)) { Text("Decline", color = PrimaryOrange) }
                    Button(onClick = { onAcceptClick(order) }, colors = orange, modifier = Modifier.weight(1f)) { Text("Accept") }
                }
                "rider_assigned" -> Button(onClick = { onCompleteClick(order) }, colors = orange, modifier = Modifier.fillMaxWidth()) {
                    Text("Mark as Delivered")
                }
            }
        }
    }
}

/**
 * Centered placeholder text for an empty order list.
 */
@Composable
fun EmptyOrdersState(message: String) {
    Text(
        message,
        color = TextSecondary,
        modifier = Modifier.fillMaxWidth().padding(32.dp),
        textAlign = TextAlign.Center
    )
}
