package com.velvirex.servicemanapp.ui.chat

import com.velvirex.servicemanapp.api.ApiClient
import com.velvirex.servicemanapp.api.await
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Debounces the query, then searches users globally; any failure clears the results.
class SearchUsersAfterPause(
    private val query: String,
    private val model: ServiceManChatListViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(500)
        try {
            val response = ApiClient.apiService.searchUsers(query, model.myId).await()
            model._globalSearchResults.value = if (response.success) response.data ?: emptyList() else emptyList()
        } catch (e: Exception) {
            model._globalSearchResults.value = emptyList()
        }
    }
}
