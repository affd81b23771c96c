/*
 * Holds a paged list of follow-list items fetched from ApiService and exposes it as read-only
 * StateFlows, together with loading and has-more flags. load restarts at page 1 and stores the
 * type and uid that later loadMore calls reuse, so load must run before loadMore. loadMore appends
 * the next page and advances the page counter only after a successful response. hasMore turns
 * false once a page returns fewer than pageSize items or a response is unsuccessful. toggleFollow
 * leaves the list untouched and hands the caller a copy of the item with its follow flag flipped.
 */
package com.dalrorel.ty.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.FollowListItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Follow List ViewModel
 */
class FollowListViewModel : ViewModel() {

    private val apiService: ApiService = DalrorelApplication.apiService

    private val _items = MutableStateFlow<List<FollowListItem>>(emptyList())
    val items: StateFlow<List<FollowListItem>> = _items.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    private val _hasMore = MutableStateFlow(true)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    /**
     * The last page that loaded successfully; load resets it to 1 and loadMore requests page + 1.
     */
    private var page = 1
    private val pageSize = 20

    private var currentType: Int = 0
    private var currentUid: Long? = null

    /**
     * Load follow/fans list
     */
    fun load(type: Int, uid: Long? = null, refresh: Boolean = false) {
        // A call with refresh set to true goes ahead even while an earlier load is still in
        // flight.
        if (_isLoading.value && !refresh) return

        currentType = type
        currentUid = uid
        _isLoading.value = true

        viewModelScope.launch {
            try {
                page = 1
                val response = apiService.getFollowList(uid, type, page, pageSize)
                if (response.isSuccess && response.data != null) {
                    _items.value = response.data ?: emptyList()
                    val data = response.data ?: emptyList()
                    // With pageSize 20, a page of 20 items keeps hasMore true and a page of 7 sets
                    // it false; a full last page costs one more loadMore that returns fewer items.
                    _hasMore.value = data.size >= pageSize
                } else {
                    _items.value = emptyList()
                    _hasMore.value = false
                }
            } catch (e: Exception) {
                println("❌ [FollowListViewModel] 加载失败: ${e.message}")
                _items.value = emptyList()
                _hasMore.value = false
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Load more
     */
    fun loadMore() {
        // This guard does not check _isLoading, so loadMore can run while a fresh load is
        // replacing the list.
        if (_isLoadingMore.value || !_hasMore.value) return

        _isLoadingMore.value = true
        viewModelScope.launch {
            try {
                // The page only advances once the request succeeds
                val nextPage = page + 1
                val response = apiService.getFollowList(currentUid, currentType, nextPage, pageSize)
                if (response.isSuccess && response.data != null) {
                    page = nextPage
                    // Concatenation builds a new list, so the StateFlow sees a changed value and
                    // collectors receive the appended page.
                    _items.value = _items.value + (response.data ?: emptyList())
                    val moreData = response.data ?: emptyList()
                    _hasMore.value = moreData.size >= pageSize
                } else {
                    _hasMore.value = false
                }
            } catch (e: Exception) {
                // An exception leaves page and hasMore unchanged, so the next loadMore asks for
                // the same page again.
                println("❌ [FollowListViewModel] 加载更多失败: ${e.message}")
            } finally {
                _isLoadingMore.value = false
            }
        }
    }

    /**
     * Toggle follow state
     */
    fun toggleFollow(item: FollowListItem, onUpdated: (FollowListItem) -> Unit) {
        val uid = item.uid
        viewModelScope.launch {
            try {
                val response = apiService.toggleFollow(uid)
                if (response.isSuccess) {
                    // The new state is computed from the item that was passed in rather than read
                    // from the response: 1 becomes 0 and any other value becomes 1. _items is not
                    // updated, so the caller must apply the copy through onUpdated.
                    val newState = if (item.isFollow == 1) 0 else 1
                    onUpdated(item.copy(isFollow = newState))
                }
            } catch (e: Exception) {
                println("❌ [FollowListViewModel] 关注操作失败: ${e.message}")
            }
        }
    }
}
