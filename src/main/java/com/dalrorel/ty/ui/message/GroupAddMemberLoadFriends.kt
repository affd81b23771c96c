/*
 * Waits 300 ms, then passes every argument unchanged to loadFriends, so the friend list loads only
 * after a short debounce.
 */
package com.dalrorel.ty.ui.message

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.Friend
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * 好友搜索防抖 + 加载.
 */
suspend fun groupAddMemberLoadFriends(
    scope: CoroutineScope,
    apiService: ApiService,
    isLoading: MutableState<Boolean>,
    searchText: MutableState<String>,
    existingMemberIds: Set<Long>,
    friends: MutableState<List<Friend>>
) {
    // The wait can be cancelled: if the calling coroutine is cancelled here, loadFriends never
    // runs.
    delay(300)
    loadFriends(scope, apiService, isLoading, searchText, existingMemberIds, friends)
}
