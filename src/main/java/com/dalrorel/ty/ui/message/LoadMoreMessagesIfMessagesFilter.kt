/*
 * Passes a request for the next page of message search hits on to loadMoreMessages, but only while
 * the chat search shows messages.
 */
package com.dalrorel.ty.ui.message

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.ChatSearchMessageHit
import com.dalrorel.ty.data.api.ChatSearchSectionKind
import kotlinx.coroutines.CoroutineScope

/**
 * Reads none of the state holders itself; each one goes unchanged to loadMoreMessages, which
 * updates the page, results and flags.
 */
internal suspend fun loadMoreMessagesIfMessagesFilter(
    selectedFilter: ChatSearchSectionKind?,
    scope: CoroutineScope,
    query: MutableState<String>,
    hasMoreMessages: MutableState<Boolean>,
    isSearching: MutableState<Boolean>,
    isLoadingMoreMessages: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    messagePage: MutableState<Int>,
    apiService: ApiService,
    messages: MutableState<List<ChatSearchMessageHit>>,
    messageTotal: MutableState<Int>
) {
    // A null filter (nothing selected) still loads messages; any other section kind skips the call
    // and leaves every state unchanged.
    if (selectedFilter == null || selectedFilter == ChatSearchSectionKind.MESSAGES) {
        loadMoreMessages(
            scope = scope,
            query = query,
            hasMoreMessages = hasMoreMessages,
            isSearching = isSearching,
            isLoadingMoreMessages = isLoadingMoreMessages,
            errorMessage = errorMessage,
            messagePage = messagePage,
            apiService = apiService,
            messages = messages,
            messageTotal = messageTotal
        )
    }
}
