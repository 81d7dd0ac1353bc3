/*
 * Renders the rider's message list with a search field and three chip tabs: chats, archived and
 * blocked. State comes from ServiceManChatListViewModel flows collected here. Every action
 * (search, open, unarchive, delete, block, unblock) goes back to that view model or to the
 * navigation callbacks. Rows share ChatItem, which shows the avatar, online dot, preview, time and
 * unread badge. Archived rows wrap ChatItem in a swipe box, and blocked rows pair it with an
 * Unblock button.
 */
package com.velvirex.servicemanapp.ui.chat

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.velvirex.servicemanapp.models.Conversation
import com.velvirex.servicemanapp.ui.theme.PrimaryOrange
import com.velvirex.servicemanapp.ui.theme.VerifiedGreen
import com.velvirex.servicemanapp.utils.ChatUtils
import java.text.SimpleDateFormat
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ServiceManChatListScreen(
    onBack: () -> Unit,
    onChatClick: (Conversation) -> Unit,
    onPartnerProfileClick: (Conversation) -> Unit,
    viewModel: ServiceManChatListViewModel = viewModel()
) {
    val isLoading = viewModel.isLoading.collectAsState()
    val conversations = viewModel.filteredConversations.collectAsState()
    val searchQuery = viewModel.searchQuery.collectAsState()
    val globalResults = viewModel.globalSearchResults.collectAsState()
    val archived by viewModel.archivedConversations.collectAsState()
    val blocked by viewModel.blockedConversations.collectAsState()
    val currentUser by viewModel.currentUser.collectAsState()
    // Tab index 0 means chats, 1 archived and anything else blocked; rememberSaveable keeps the
    // choice across configuration changes.
    var tab by rememberSaveable { mutableIntStateOf(0) }

    // currentUser stays null until the view model supplies it, and until then the bar shows no
    // avatar.
    Scaffold(topBar = {
        TopAppBar(
            title = { Text("Messages", fontWeight = FontWeight.Bold) },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } },
            actions = { currentUser?.let { Avatar(it, 36) } }
        )
    }) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // Every keystroke goes to the view model, and the field reads back searchQuery, so the
            // view model owns the text.
            OutlinedTextField(
                value = searchQuery.value,
                onValueChange = viewModel::onSearchQueryChange,
                placeholder = { Text("Search chats or users") },
                leadingIcon = { Icon(Icons.Default.Search, null) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)
            )
            Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The label counts follow the archived and blocked lists, so the chips update as
                // rows move between them; for example, three archived chats label the second chip
                // Archived (3).
                listOf("Chats", "Archived (${archived.size})", "Blocked (${blocked.size})").forEachIndexed { i, label ->
                    FilterChip(selected = tab == i, onClick = { tab = i }, label = { Text(label) })
                }
            }
            LazyColumn(Modifier.fillMaxSize()) {
                // For tab 0, ChatListItems builds a LazyListScope block from these states and
                // callbacks, and invoking it with this adds its rows to this column.
                when (tab) {
                    0 -> ChatListItems(
                        isLoading, conversations, searchQuery, viewModel, onChatClick, onPartnerProfileClick, globalResults
                    )(this)
                    // Lazy-list keys must be unique, so each userId may appear once per list. In
                    // this tab the swipe-right slot unarchives rather than archives. Blocked rows
                    // are also keyed on userId and offer only Unblock.
                    1 -> items(archived, key = { it.userId }) { conversation ->
                        SwipeableChatItem(
                            conversation = conversation,
                            onClick = OpenConversation(viewModel, conversation, onChatClick),
                            onAvatarClick = { onPartnerProfileClick(conversation) },
                            onDeleteConversation = { viewModel.unarchiveConversation(it.userId) },
                            onDeleteChat = DeleteConversation(viewModel),
                            onBlock = { viewModel.blockConversation(it.userId) }
                        )
                    }
                    else -> items(blocked, key = { it.userId }) { conversation ->
                        SwipeableBlockedChatItem(conversation, onUnblock = { viewModel.unblockConversation(conversation.userId) })
                    }
                }
            }
        }
    }
}

/** A conversation row: swipe right archives (or unarchives), swipe left deletes, a long press offers Block. */
@Composable
fun SwipeableChatItem(
    conversation: Conversation,
    onClick: () -> Unit,
    onAvatarClick: () -> Unit,
    onDeleteConversation: (Conversation) -> Unit,
    onDeleteChat: (Conversation) -> Unit,
    onBlock: (Conversation) -> Unit = {}
) {
    // The handler runs the action for the direction reached and then returns false. The box
    // therefore springs back and the row stays in place; the row leaves only when the view model's
    // lists drop it.
    val state = rememberSwipeToDismissBoxState(confirmValueChange = { value ->
        when (value) {
            // StartToEnd is the archive or unarchive slot; in the archived tab it carries
            // unarchiveConversation.
            SwipeToDismissBoxValue.StartToEnd -> onDeleteConversation(conversation)
            SwipeToDismissBoxValue.EndToStart -> onDeleteChat(conversation)
            SwipeToDismissBoxValue.Settled -> Unit
        }
        false
    })
    var menu by remember { mutableStateOf(false) }
    // dismissDirection follows the drag as it happens, so the color, side and label switch
    // whenever the drag changes direction.
    SwipeToDismissBox(state, backgroundContent = {
        val archiving = state.dismissDirection == SwipeToDismissBoxValue.StartToEnd
        Box(
            Modifier.fillMaxSize().background(if (archiving) PrimaryOrange else Color(0xFFE53935)).padding(horizontal = 24.dp),
            contentAlignment = if (archiving) Alignment.CenterStart else Alignment.CenterEnd
        ) {
            // A swipe right reads Archive, or Unarchive when isArchived is set; a swipe left
            // always reads Delete.
            Text(if (!archiving) "Delete" else if (conversation.isArchived) "Unarchive" else "Archive", color = Color.White)
        }
    }) {
        Box(Modifier.background(Color.White)) {
            // A long press only opens the menu; Block runs from the menu item, which also closes
            // the menu.
            ChatItem(conversation, onClick, onAvatarClick, onLongClick = { menu = true })
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                DropdownMenuItem(text = { Text("Block") }, onClick = { menu = false; onBlock(conversation) })
            }
        }
    }
}

/** A blocked conversation with its Unblock action. */
@Composable
fun SwipeableBlockedChatItem(conversation: Conversation, onUnblock: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the chat row all the width left over after the Unblock button.
        Box(Modifier.weight(1f)) {
            // Taps on the row and the avatar get the fixed EmptyBlocked actions instead of caller
            // callbacks, and no long press is passed.
            ChatItem(conversation, EmptyBlockedChatClickAction, EmptyBlockedAvatarClickAction)
        }
        TextButton(onClick = onUnblock) { Text("Unblock", color = PrimaryOrange) }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChatItem(conversation: Conversation, onClick: () -> Unit, onAvatarClick: () -> Unit, onLongClick: (() -> Unit)? = null) {
    // A null onLongClick leaves plain tap behavior. The avatar box has its own clickable, so a tap
    // on the picture goes to onAvatarClick, not onClick.
    Row(
        Modifier.fillMaxWidth().combinedClickable(onClick = onClick, onLongClick = onLongClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.clickable(onClick = onAvatarClick)) {
            Avatar(conversation, 56)
            // The online dot is a 14 dp green circle at the avatar's bottom-right corner.
            if (conversation.isOnline) {
                Box(Modifier.align(Alignment.BottomEnd).size(14.dp).clip(CircleShape).background(VerifiedGreen))
            }
        }
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f)) {
            Text(conversation.userName, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The typing status replaces the last-message preview, shown in orange; a null preview
            // shows as empty.
            Text(
                if (conversation.isTyping) "typing..." else conversation.lastMessage.orEmpty(),
                color = if (conversation.isTyping) PrimaryOrange else Color.Gray, fontSize = 14.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            // A time the parser can read gives positive millis, shown as a 12-hour clock in the
            // device locale. A result of 0 or less makes the row show the raw string instead, or
            // nothing when it is null.
            val millis = ChatUtils.parseIsoTimestamp(conversation.time)
            Text(
                if (millis > 0) SimpleDateFormat("hh:mm a", Locale.getDefault()).format(millis) else conversation.time.orEmpty(),
                color = Color.Gray, fontSize = 12.sp
            )
            // The badge appears only for a positive count; zero or a negative count shows nothing.
            if (conversation.unreadCount > 0) {
                Box(Modifier.padding(top = 4.dp).size(22.dp).clip(CircleShape).background(PrimaryOrange), contentAlignment = Alignment.Center) {
                    Text("${conversation.unreadCount}", color = Color.White, fontSize = 11.sp)
                }
            }
        }
    }
}

@Composable
private fun Avatar(conversation: Conversation, size: Int) {
    // Passes the stored avatar value, with the profile uploads folder, to
    // ChatUtils.getFullMediaUrl.
    val url = ChatUtils.getFullMediaUrl(conversation.userAvatar, "uploads/profile/")
    Box(Modifier.size(size.dp).clip(CircleShape).background(Color(0xFFFFE0CC)), contentAlignment = Alignment.Center) {
        // A blank URL falls back to the name's first letter in upper case; for example, a name
        // starting with m shows M. An empty name leaves the circle blank.
        if (url.isBlank()) Text(conversation.userName.take(1).uppercase(), color = PrimaryOrange, fontWeight = FontWeight.Bold)
        else AsyncImage(url, conversation.userName, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    }
}

@Composable
fun ShimmerLoadingAnimation() {
    Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        // The placeholder shapes copy ChatItem's layout, a 56 dp circle then two text bars, each
        // painted by ShimmerPlaceholderFill.
        Box(Modifier.size(56.dp).clip(CircleShape).drawBehind(ShimmerPlaceholderFill))
        Spacer(Modifier.width(16.dp))
        Column {
            Box(Modifier.width(140.dp).height(14.dp).drawBehind(ShimmerPlaceholderFill))
            Spacer(Modifier.height(8.dp))
            Box(Modifier.width(200.dp).height(12.dp).drawBehind(ShimmerPlaceholderFill))
        }
    }
}
