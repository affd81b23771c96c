/*
 * Searches topics for a PublishViewModel, asking for the first 20 results and returning an empty
 * list on any exception or unsuccessful response.
 */
package com.dalrorel.ty.viewmodel

import android.util.Log

import com.dalrorel.ty.data.api.TopicItem

internal suspend fun PublishViewModel.searchTopics(keyword: String): List<TopicItem> {
    val response = try {
        val kw = keyword.trim()
        // An empty trimmed keyword switches the request type from 3 to 2, so a blank search still
        // calls the API.
        apiService.searchTopics(word = kw, type = if (kw.isEmpty()) 2 else 3, page = 1, size = 20)
    } catch (e: Exception) {
        Log.e("PublishViewModel", "搜索话题失败", e)
        return emptyList()
    }

    return try {
        if (!response.isSuccess) return emptyList()
        response.data ?: emptyList()
    } catch (e: Exception) {
        Log.e("PublishViewModel", "搜索话题失败", e)
        emptyList()
    }
}
