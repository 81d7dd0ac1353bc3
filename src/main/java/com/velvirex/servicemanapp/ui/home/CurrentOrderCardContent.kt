/*
 * Draws the current order card: order number and customer name at the top, pickup and drop-off
 * lines when they are not blank, and a Navigate button. The button's handler, OpenDirections,
 * receives both addresses and the context, then opens a maps directions link from pickup to
 * drop-off.
 */
package com.velvirex.servicemanapp.ui.home

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvirex.servicemanapp.ui.theme.PrimaryOrange

/**
 * All values are fixed at construction; the context is used only to start the directions activity.
 */
internal class CurrentOrderCardContent(
    private val pickupAddress: String,
    private val deliveryAddress: String,
    private val orderId: String,
    private val customerName: String,
    private val context: Context
) {
    @Composable
    operator fun invoke(card: ColumnScope) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Order details
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1 lets the text column take all the row width that the surface beside it
                // leaves.
                Column(
                    modifier = Modifier.weight(1f)
                ) {
                    // The order id follows a # sign, e.g. id 1042 shows as Order #1042.
                    Text(
                        text = "Order #$orderId",
                        fontWeight = FontWeight.Bold,
                        fontSize = 16.sp
                    )
                    
                    Text(
                        text = "Customer: $customerName",
                        color = Color.Gray,
                        fontSize = 14.sp
                    )
                }
                
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = PrimaryOrange.copy(alpha = 0.1f)
                ) {
                }
            }
            
            // Spacers of 12 dp separate header, addresses and button; with both addresses blank,
            // the two spacers sit back to back for 24 dp.
            Spacer(modifier = Modifier.height(12.dp))
            
            // A blank address, such as "" or spaces only, hides its line, so either line can show
            // alone.
            if (pickupAddress.isNotBlank()) {
                Text(
                    text = "Pickup: $pickupAddress",
                    color = Color.DarkGray,
                    fontSize = 13.sp
                )
            }
            
            if (deliveryAddress.isNotBlank()) {
                Text(
                    text = "Drop-off: $deliveryAddress",
                    color = Color.DarkGray,
                    fontSize = 13.sp
                )
            }
            
            Spacer(modifier = Modifier.height(12.dp))
            
            // The button shows even when an address is blank, and it then passes that blank string
            // as origin or destination.
            Button(
                onClick = OpenDirections(pickupAddress, context, deliveryAddress),
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = PrimaryOrange)
            ) {
                Text("Navigate")
            }
        }
    }
}
