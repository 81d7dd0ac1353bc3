/*
 * Puts the shared orange button in the add-card screen's bottom bar; a tap calls onCardAdded with
 * no arguments, and the bottom padding keeps it clear of the system navigation bar.
 */
package com.velvirex.servicemanapp.ui.home

import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvirex.servicemanapp.ui.components.VastButton

internal class AddNewCardBottomBar(
    private val onCardAdded: () -> Unit
) {
    @Composable
    operator fun invoke() {
        VastButton(
                text = "Add new card",
                onClick = onCardAdded,
                modifier = Modifier.padding(20.dp).navigationBarsPadding()
            )
    }
}
