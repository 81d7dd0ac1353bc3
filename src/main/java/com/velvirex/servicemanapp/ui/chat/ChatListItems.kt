/*
 * Fills the conversation list's LazyColumn from State values read at build time. The main section
 * shows one of three things: shimmer placeholders, an empty message, or the conversations with
 * swipe actions wired to the view model. With a search query, users from the global results who
 * have no conversation yet follow as extra rows. A no-results row is appended when the query
 * matches nothing at all.
 */
package com.velvirex.servicemanapp.ui.chat

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.velvirex.servicemanapp.models.Conversation
import com.velvirex.servicemanapp.models.User

internal class ChatListItems(
    private val isLoadingState: State<Boolean>,
    private val conversationsState: State<List<Conversation>>,
    private val searchQueryState: State<String>,
    private val viewModel: ServiceManChatListViewModel,
    private val onChatClick: (Conversation) -> Unit,
    private val onPartnerProfileClick: (Conversation) -> Unit,
    private val globalResultsState: State<List<User>>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        val isLoading = isLoadingState.value
        val conversations = conversationsState.value

        // Placeholder rows while loading with nothing to show yet
        if (isLoading && conversations.isEmpty()) {
            // Six placeholder rows appear only while loading with an empty list; once any
            // conversation has arrived, the real list shows even if loading continues.
            lazyColumn.items(
                count = 6,
                contentType = { null },
                itemContent = { ShimmerLoadingAnimation() }
            )
        }
        // Empty state
        else if (conversations.isEmpty() && searchQueryState.value.isEmpty()) {
            // Shown only without a search query; with a query and no conversations, this branch is
            // skipped and the search rows below decide what appears.
            lazyColumn.item { Text("No conversations yet", Modifier.fillMaxWidth().padding(32.dp), Color.Gray, textAlign = TextAlign.Center) }
        }
        // Conversation list
        else {
            // Each conversation is keyed through ConversationKey so row state follows its item
            // across updates; Compose rejects duplicate keys in one list.
            lazyColumn.items(
                items = conversations,
                key = ConversationKey
            ) { conversation ->
                SwipeableChatItem(
                    conversation = conversation,
                    onClick = OpenConversation(viewModel, conversation, onChatClick),
                    onAvatarClick = OpenPartnerProfile(onPartnerProfileClick, conversation),
                    onDeleteConversation = ArchiveConversation(viewModel),
                    onDeleteChat = DeleteConversation(viewModel),
                    onBlock = { viewModel.blockConversation(it.userId) }
                )
                HorizontalDivider(
                    modifier = Modifier.padding(start = 92.dp, end = 16.dp),
                    thickness = 0.8.dp,
                    color = Color(0xFFF9FAFB)
                )
            }
        }

        // Global search results for users without an existing conversation
        val globalResults = globalResultsState.value
        // A user is hidden when a conversation has the same id as text: user 42 is dropped if a
        // conversation's `userId` is "42".
        val filteredResults = globalResults.filter { user ->
            !conversationsState.value.any { it.userId == user.userId.toString() }
        }

        if (searchQueryState.value.isNotEmpty() && filteredResults.isNotEmpty()) {
            lazyColumn.items(count = filteredResults.size, contentType = { null }) { index ->
                val user = filteredResults[index]
                // A throwaway Conversation for drawing the search row; a null full name shows as
                // "User", and avatar, phone and email are copied onto it.
                val conv = Conversation(
                    user.userId.toString(),
                    user.fullName ?: "User",
                    "",
                    "",
                    0
                )
                conv.userAvatar = user.profileImage
                conv.phone = user.phone
                conv.email = user.email

                Surface(
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 0.dp),
                    color = Color.Transparent,
                    content = { SearchResultItem(conv, onChatClick, onPartnerProfileClick)() }
                )
                HorizontalDivider(
                    modifier = Modifier.padding(start = 92.dp, end = 16.dp),
                    thickness = 0.5.dp,
                    color = Color(0xFFF9FAFB)
                )
            }
        }

        // No Results Found state
        if (searchQueryState.value.isNotEmpty() &&
            conversationsState.value.isEmpty() &&
            filteredResults.isEmpty() && !isLoadingState.value) {
            // Requires a query, no conversations, no remaining global results and no loading, so
            // the message never flashes during a search.
            lazyColumn.item { NoUsersFound(searchQueryState)(this) }
        }
    }
}
