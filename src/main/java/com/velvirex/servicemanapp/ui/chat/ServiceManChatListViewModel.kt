/*
 * Keeps a service-man user's chat list in one StateFlow of conversations. The list is seeded from
 * shared preferences plus a pinned support entry and kept current by socket events. The filtered,
 * archived, blocked, online-id and unread-total flows are all derived from that list with
 * SharingStarted.Lazily, so each starts collecting only when first subscribed. Incoming messages
 * and the archive, block, delete and mark-read actions rewrite the list through update and then
 * store it with persist, which lets the next seed restore it. Listeners are recorded as they are
 * registered so that onCleared can detach them from the shared SocketManager.
 */
package com.velvirex.servicemanapp.ui.chat

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.velvirex.servicemanapp.models.Conversation
import com.velvirex.servicemanapp.models.User
import com.velvirex.servicemanapp.utils.SocketManager
import io.socket.emitter.Emitter
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class ServiceManChatListViewModel(application: Application) : AndroidViewModel(application) {

    private val socketManager = SocketManager.getInstance()

    private val prefs: SharedPreferences =
        application.getSharedPreferences("chat_list_prefs", Context.MODE_PRIVATE)

    private val mainPrefs: SharedPreferences =
        application.getSharedPreferences("ServiceManPrefs", Context.MODE_PRIVATE)

    /**
     * Falls back to "me" when no user_id is stored, and this value is the id passed to connect in
     * init.
     */
    internal val myId =
        mainPrefs.getString("user_id", "me") ?: "me"

    private val _conversations = MutableStateFlow<List<Conversation>>(emptyList())
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery

    /**
     * Set to empty whenever the query is shorter than two characters.
     */
    internal val _globalSearchResults = MutableStateFlow<List<User>>(emptyList())
    val globalSearchResults: StateFlow<List<User>> = _globalSearchResults

    /**
     * Holds the latest search coroutine, which is cancelled on every query change before a new one
     * may be launched.
     */
    private var searchJob: Job? = null
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    // Filtered conversations based on search query and archived status
    val filteredConversations: StateFlow<List<Conversation>> =
        combine(_conversations, _searchQuery, FilterActiveConversations()).stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    // Archived conversations only
    val archivedConversations: StateFlow<List<Conversation>> =
        ArchivedConversations(_conversations)
            .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    /**
     * Filters only on isBlocked, so a blocked conversation that is also archived appears here too.
     */
    val blockedConversations: StateFlow<List<Conversation>> =
        _conversations.map { list -> list.filter { it.isBlocked } }
            .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    /**
     * The seeded "admin" entry starts with isOnline true, so it is excluded explicitly and only
     * real contacts are counted.
     */
    val onlineUserIds: StateFlow<Set<String>> =
        _conversations.map { it.filter { c -> c.isOnline && c.userId != "admin" }.map { c -> c.userId }.toSet() }
            .stateIn(viewModelScope, SharingStarted.Lazily, emptySet())

    /**
     * Sums unread counts over every conversation, including archived and blocked ones.
     */
    val totalUnreadCount: StateFlow<Int> =
        _conversations.map { it.sumOf { c -> c.unreadCount } }
            .stateIn(viewModelScope, SharingStarted.Lazily, 0)

    private val _currentUser = MutableStateFlow<Conversation?>(null)
    val currentUser: StateFlow<Conversation?> = _currentUser

    // Listeners this view model adds to the shared socket; they go when it is cleared
    private val socketListeners = mutableListOf<Pair<String, Emitter.Listener>>()

    /**
     * Records the exact listener instance so that onCleared can pass the same object to off.
     */
    private fun listen(event: String, listener: Emitter.Listener) {
        socketListeners += event to listener
        socketManager.on(event, listener)
    }

    override fun onCleared() {
        socketListeners.forEach { (event, listener) -> socketManager.off(event, listener) }
    }

    /**
     * Seeding runs before setupSocket so that status, typing and message events update the
     * restored list rather than an empty one.
     */
    init {
        socketManager.connect(myId)
        seedConversations()
        loadCurrentUser()
        setupSocket()
    }

    /**
     * The user is represented as a Conversation with their own id, and the avatar is assigned
     * after construction through the userAvatar property.
     */
    private fun loadCurrentUser() {
        val name = mainPrefs.getString("user_name", "Service Man") ?: "Service Man"
        val avatar = mainPrefs.getString("profile_image", null)
        _currentUser.value = Conversation(
            userId = myId,
            userName = name
        ).apply { userAvatar = avatar }
    }

    /**
     * The recent_ids set has no order, so the sort is what fixes display order: pinned entries
     * first, then time compared as text. ISO timestamps in the same format sort chronologically
     * this way, while values such as "Online" or "" are compared as plain strings.
     */
    private fun seedConversations() {
        _isLoading.value = true
        val seed = mutableListOf(
            Conversation(
                userId = "admin",
                userName = "Vast Support",
                lastMessage = "How can we help you today?",
                time = "Online",
                unreadCount = 0,
                isOnline = true,
                isPinned = true
            )
        )
        val ids = prefs.getStringSet("recent_ids", emptySet()) ?: emptySet()
        ids.forEach { id ->
            if (seed.none { it.userId == id }) {
                seed.add(
                    Conversation(
                        userId = id,
                        userName = prefs.getString("name_$id", "Customer") ?: "Customer",
                        lastMessage = prefs.getString("last_$id", "Tap to open chat"),
                        time = prefs.getString("time_$id", "") ?: "",
                        unreadCount = prefs.getInt("unread_$id", 0),
                        userAvatar = prefs.getString("avatar_$id", null),
                        isArchived = prefs.getBoolean("archived_$id", false),
                        isBlocked = prefs.getBoolean("blocked_$id", false)
                    )
                )
            }
        }
        _conversations.value = seed.sortedWith(
            compareByDescending<Conversation> { it.isPinned }.thenByDescending { it.time }
        )
        _isLoading.value = false
    }

    private fun setupSocket() {
        // The first event argument is cast to JSONObject, so an event whose payload is not a
        // JSONObject throws inside the listener.
        listen("receive_message") { args ->
            val msg = args[0] as JSONObject
            // The sender id falls back to "from" and then to "", and messages with an empty sender
            // are dropped.
            val senderId = msg.optString("senderId", msg.optString("from", ""))
            val senderName = msg.optString("senderName", "Customer")
            val content = msg.optString("message", msg.optString("content", ""))
            // A null fallback lets upsertIncoming keep the existing avatar when the payload has
            // none.
            val senderAvatar = msg.optString("senderAvatar", null)
            if (senderId.isNotEmpty()) upsertIncoming(senderId, senderName, content, senderAvatar)
        }

        // Any status other than "online" marks the user offline, an unknown userId leaves the list
        // unchanged, and this change is not persisted.
        listen("user_status") { args ->
            val data = args[0] as JSONObject
            val userId = data.optString("userId")
            val status = data.optString("status")
            _conversations.update { list ->
                list.map { c -> if (c.userId == userId) c.copy(isOnline = status == "online") else c }
            }
        }

        // Typing state is not persisted and is reset to false when the next message from that user
        // arrives.
        listen("user_typing") { args ->
            val data = args[0] as JSONObject
            val userId = data.optString("userId")
            val typing = data.optBoolean("isTyping")
            _conversations.update { list ->
                list.map { c -> if (c.userId == userId) c.copy(isTyping = typing) else c }
            }
        }
    }

    private fun upsertIncoming(userId: String, userName: String, message: String, avatar: String?) {
        // Produces UTC time with milliseconds and a literal Z, so stored times share one fixed
        // width and compare correctly as text.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        val isoTimestamp = sdf.format(Date())
        _conversations.update { list ->
            val exists = list.any { it.userId == userId }
            // An existing conversation keeps its userName and has its unread count raised by one,
            // for example from 2 to 3. A new sender is appended with an unread count of 1.
            val updated = if (exists) {
                list.map { c ->
                    if (c.userId == userId) {
                        c.copy(
                            lastMessage = message, 
                            time = isoTimestamp,
                            unreadCount = c.unreadCount + 1, 
                            userAvatar = avatar ?: c.userAvatar,
                            isTyping = false
                        )
                    } else c
                }
            } else {
                list + Conversation(
                    userId = userId, 
                    userName = userName, 
                    lastMessage = message,
                    time = isoTimestamp, 
                    unreadCount = 1, 
                    userAvatar = avatar
                )
            }
            // persist runs inside the update lambda, and MutableStateFlow.update may rerun that
            // lambda on concurrent changes, so the same list can be written more than once. The
            // unsorted list is stored because ids are saved as a set.
            persist(updated)
            updated.sortedWith(
                compareByDescending<Conversation> { it.isPinned }.thenByDescending { it.time }
            )
        }
    }

    fun archiveConversation(userId: String, archive: Boolean = true) {
        // An unknown userId still triggers persist of the unchanged list.
        _conversations.update { list ->
            val updated = list.map { c ->
                if (c.userId == userId) c.copy(isArchived = archive)
                else c
            }
            persist(updated)
            updated
        }
    }

    fun unarchiveConversation(userId: String) = archiveConversation(userId, false)

    fun blockConversation(userId: String, block: Boolean = true) {
        _conversations.update { list ->
            val updated = list.map { c ->
                if (c.userId == userId) c.copy(isBlocked = block) else c
            }
            persist(updated)
            updated
        }
    }

    fun unblockConversation(userId: String) {
        blockConversation(userId, false)
    }

    fun deleteConversation(userId: String) {
        // Removing the id from recent_ids is enough to stop it being seeded again, while its
        // per-id keys stay in preferences and are overwritten if that user messages again.
        _conversations.update { list ->
            val updated = list.filter { it.userId != userId }
            persist(updated)
            updated
        }
    }

    fun markRead(userId: String) {
        _conversations.update { list ->
            val updated = list.map { c ->
                if (c.userId == userId) c.copy(unreadCount = 0) else c
            }
            persist(updated)
            updated
        }
    }

    fun onSearchQueryChange(query: String) {
        _searchQuery.value = query
        searchJob?.cancel()
        
        // For example, "a" clears the results without searching, while "ab" launches a search.
        if (query.length >= 2) {
            searchJob = viewModelScope.launch(block = SearchUsersAfterPause(query, this))
        } else {
            _globalSearchResults.value = emptyList()
        }
    }

    /**
     * isPinned, isOnline and isTyping are not stored, so pinning comes only from the seeded admin
     * entry. When putString receives null, the key is removed, which makes the seed fall back to
     * its defaults, such as "Tap to open chat". The final apply writes asynchronously.
     */
    private fun persist(list: List<Conversation>) {
        prefs.edit().apply {
            putStringSet("recent_ids", list.map { it.userId }.toSet())
            list.forEach { c ->
                putString("name_${c.userId}", c.userName)
                putString("last_${c.userId}", c.lastMessage)
                putString("time_${c.userId}", c.time)
                putInt("unread_${c.userId}", c.unreadCount)
                putBoolean("archived_${c.userId}", c.isArchived)
                putBoolean("blocked_${c.userId}", c.isBlocked)
                putString("avatar_${c.userId}", c.userAvatar)
            }
        }.apply()
    }
}
