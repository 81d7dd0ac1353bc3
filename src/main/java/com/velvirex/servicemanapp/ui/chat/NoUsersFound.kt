/*
 * Lazy-list item that shows an empty search result: a centered grey person-search icon above a
 * message quoting the current query. The query is read from a State during composition, so the
 * message updates as the user types without creating a new object.
 */
package com.velvirex.servicemanapp.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonSearch
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

internal class NoUsersFound(
    private val searchQuery: State<String>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // Shown when the search query matches no conversation
        Box(
            modifier = Modifier.fillMaxWidth().padding(32.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The icon has a null content description, so accessibility services treat it as
                // decorative and the text below carries the meaning.
                Icon(
                    Icons.Default.PersonSearch,
                    null,
                    Modifier.size(64.dp),
                    Color.LightGray
                )

                // Fixed 16 dp gap between the icon and the message.
                Spacer(Modifier.height(16.dp))

                // The query is quoted exactly as typed, e.g. a query of ann gives: No users found
                // matching "ann".
                Text(
                    text = "No users found matching \"${searchQuery.value}\"",
                    color = Color.Gray,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
