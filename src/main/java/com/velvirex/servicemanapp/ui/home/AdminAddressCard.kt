/*
 * Draws the body of the wallet card: a grey caption naming the network, then a row with the
 * address and a Copy button that writes the full address to the clipboard. It implements a
 * composable function of ColumnScope, so a caller can run it inside a Card's content block as
 * AdminAddressCard(...)(this).
 */
package com.velvirex.servicemanapp.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvirex.servicemanapp.R

/**
 * Holds the network label, the address text and the clipboard to write to; all three stay fixed
 * for the instance's life.
 */
internal class AdminAddressCard(
    private val network: String,
    private val adminAddress: String,
    private val clipboardManager: ClipboardManager,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(
        scope: ColumnScope,
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Admin Wallet Address ($network)",
                color = Color.Gray,
                fontSize = 12.sp,
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Weight 1 gives the address all the width the button leaves; with one line and
                // the default clip overflow, a long address is cut off on screen.
                Text(
                    text = adminAddress,
                    modifier = Modifier.weight(1f),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                )
                // The copy uses adminAddress itself, so the whole value is copied even when the
                // displayed text is cut off.
                TextButton(
                    onClick = {
                        clipboardManager.setText(AnnotatedString(adminAddress))
                    },
                ) {
                    Icon(
                        painter = painterResource(id = R.drawable.ic_copy_custom),
                        contentDescription = "Copy Address",
                        modifier = Modifier.size(16.dp),
                    )
                    Text("Copy")
                }
            }
        }
    }

}
