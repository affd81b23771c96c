/*
 * Removes one search history entry by hid from the local cache, then from the server while a user
 * is logged in, and finally from the view model's in-memory list.
 */
package com.dalrorel.ty.viewmodel

import android.util.Log
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.SearchHistoryCache
import com.dalrorel.ty.data.UserSession

private const val TAG = "SearchViewModel"

internal suspend fun SearchViewModel.deleteSearchHistoryEntry(hid: String) {
    Log.d(TAG, "🗑️ 删除搜索历史: hid=$hid, isLoggedIn=${UserSession.isLoggedIn()}")

    SearchHistoryCache.deleteLocalSearchHistory(hid)

    if (UserSession.isLoggedIn()) {
        try {
            DalrorelApplication.apiService.deleteSearchHistory(hid)
            Log.d(TAG, "🗑️ 搜索历史已从服务器删除")
        } catch (e: Exception) {
            Log.e(TAG, "🗑️ 从服务器删除搜索历史失败: ${e.message}")
        }
    }

    searchHistory = searchHistory.filter { it.hid != hid }
    Log.d(TAG, "🗑️ 删除成功，剩余${searchHistory.size}条")
}
