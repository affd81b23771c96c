/*
 * Keeps a paged list of one user's published activities as state flows, fetched in batches of 20
 * through PublishedActivityFeed.fetchBatch. refresh clears all state and loads from source page 1.
 * loadMoreIfNeeded, called as items are shown, appends the next batch starting from the stored
 * nextSourcePage. isLoading is checked before each fetch, and any failure sets errorMessage and
 * clears hasMore, which stops further paging until the next refresh.
 */
package com.dalrorel.ty.ui.active

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrorel.ty.data.api.ActiveListItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MyPublishedActivitiesViewModel : ViewModel() {
    val activities = MutableStateFlow<List<ActiveListItem>>(emptyList())
    val isLoading = MutableStateFlow(false)
    val hasMore = MutableStateFlow(true)
    val hasLoadedOnce = MutableStateFlow(false)
    val errorMessage = MutableStateFlow<String?>(null)

    private var targetUserId: Long? = null
    private var nextSourcePage = 1
    private val batchSize = 20

    fun loadIfNeeded(userId: Long?) {
        // Only a repeat call for the same user after a finished load is skipped, so a new id or an
        // unfinished first load always leads to a full refresh.
        if (targetUserId == userId && hasLoadedOnce.value) return
        refresh(userId)
    }

    fun refresh(userId: Long?) {
        // A refresh asked for while a fetch is running is dropped, not queued.
        if (isLoading.value) return
        targetUserId = userId
        nextSourcePage = 1
        errorMessage.value = null
        activities.value = emptyList()
        hasLoadedOnce.value = false
        hasMore.value = (userId ?: 0L) > 0L
        // A null or non-positive id (null becomes 0) ends with an empty list, hasLoadedOnce true
        // and hasMore false, without launching a fetch.
        if ((userId ?: 0L) <= 0L) {
            hasLoadedOnce.value = true
            hasMore.value = false
            return
        }
        viewModelScope.launch {
            isLoading.value = true
            try {
                // The first page sends no existing ids and the current time as cacheBust, which
                // loadMore never sends.
                val result = PublishedActivityFeed.fetchBatch(
                    userId = userId ?: 0L,
                    startSourcePage = 1,
                    existingIds = emptySet(),
                    targetCount = batchSize,
                    cacheBust = System.currentTimeMillis().toString()
                )
                activities.value = result.items
                nextSourcePage = result.nextSourcePage
                hasMore.value = result.hasMore
            } catch (e: Throwable) {
                // A null or blank exception message falls back to a fixed text.
                errorMessage.value = e.message?.takeIf { it.isNotBlank() } ?: "活动加载失败"
                hasMore.value = false
            } finally {
                isLoading.value = false
                // Set in finally, so a failed load still counts as loaded and loadIfNeeded will
                // not retry it for the same user.
                hasLoadedOnce.value = true
            }
        }
    }

    fun loadMoreIfNeeded(currentItem: ActiveListItem) {
        if (isLoading.value || !hasMore.value) return
        // Items are matched by aid, and an item not in the current list does nothing.
        val index = activities.value.indexOfFirst { it.aid == currentItem.aid }
        if (index < 0) return
        // Start loading the next batch once the item is among the last 6 shown
        if (index >= (activities.value.size - 6).coerceAtLeast(0)) {
            // With 20 items the cutoff is 20 − 6 = 14, so indices 14 to 19 trigger loading; with 4
            // items the cutoff is 0, so any item triggers it.
            loadMore()
        }
    }

    private fun loadMore() {
        // This local copy shadows the property, so the fetch keeps the id it started with.
        val targetUserId = targetUserId ?: return
        if (isLoading.value || !hasMore.value || targetUserId <= 0L) return
        viewModelScope.launch {
            isLoading.value = true
            try {
                val existingIds = activities.value.mapTo(linkedSetOf()) { it.aid }
                val result = PublishedActivityFeed.fetchBatch(
                    userId = targetUserId,
                    startSourcePage = nextSourcePage,
                    existingIds = existingIds,
                    targetCount = batchSize
                )
                // The new batch goes after the existing items, keeping the order already shown.
                activities.value = activities.value + result.items
                nextSourcePage = result.nextSourcePage
                hasMore.value = result.hasMore
            } catch (e: Throwable) {
                errorMessage.value = e.message?.takeIf { it.isNotBlank() } ?: "活动加载失败"
                hasMore.value = false
            } finally {
                isLoading.value = false
                hasLoadedOnce.value = true
            }
        }
    }
}
