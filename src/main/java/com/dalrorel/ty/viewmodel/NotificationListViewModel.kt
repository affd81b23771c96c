/*
 * Keeps one notification list, chosen by the action code, as observable state for a screen. The
 * first load shows any cached list for that action, then fetches page 1 from the API, merges it
 * over the cache by nid and saves the result back. loadMore appends later pages, and refresh
 * clears the list and paging state before repeating the first load. Both loaders share
 * currentPage: loadMore asks for currentPage + 1, and loadNotifications resets it to 1.
 */
package com.dalrorel.ty.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.NotificationCacheManager
import com.dalrorel.ty.data.api.NotificationItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class NotificationListViewModel(
    private val action: Int
) : ViewModel() {

    private val apiService = DalrorelApplication.apiService
    private val logTag = "NotifyListVM"

    private val _notifications = MutableStateFlow<List<NotificationItem>>(emptyList())
    val notifications: StateFlow<List<NotificationItem>> = _notifications.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    private val _hasMore = MutableStateFlow(true)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    /**
     * Set once a non-empty cache has been shown and never cleared. Later refreshes therefore skip
     * the cache read and, because refresh empties the list first, use network data without
     * merging.
     */
    private val _isCacheLoaded = MutableStateFlow(false)
    val isCacheLoaded: StateFlow<Boolean> = _isCacheLoaded.asStateFlow()

    private val _isFirstLoad = MutableStateFlow(true)
    val isFirstLoad: StateFlow<Boolean> = _isFirstLoad.asStateFlow()

    private var currentPage = 1
    private val pageSize = 20

    /** 初始加载：有缓存先显示，再后台刷新网络 */
    fun loadInitial() {
        Log.d(logTag, "loadInitial action=$action")
        // Loads only before the first load ends or while the list is empty, so returning to a
        // screen that has data makes no network call.
        if (_isFirstLoad.value || _notifications.value.isEmpty()) {
            viewModelScope.launch {
                loadNotifications()
            }
        }
    }

    fun refresh() {
        Log.d(logTag, "refresh action=$action")
        viewModelScope.launch {
            // Emptying the list here means a failed reload reports an error, because errors are
            // only shown while the list is empty.
            currentPage = 1
            _hasMore.value = true
            _errorMessage.value = null
            _isLoadingMore.value = false
            _notifications.value = emptyList()
            loadNotifications()
        }
    }

    fun loadMore() {
        // Returns at once while a page request is in flight or after a short page has ended
        // paging.
        if (_isLoadingMore.value || !_hasMore.value) return
        viewModelScope.launch {
            Log.d(logTag, "loadMore action=$action page=${currentPage + 1}")
            _isLoadingMore.value = true
            try {
                val response = apiService.getNotificationList(
                    action = action,
                    page = currentPage + 1,
                    listNum = pageSize
                )
                if (response.isSuccess && response.data != null) {
                    // Drops items whose nid is already shown, for example when new notifications
                    // shifted page boundaries so the next page repeats earlier items.
                    val existingIds = _notifications.value.map { it.nid }.toSet()
                    val newItems = response.data.filter { it.nid !in existingIds }
                    val merged = _notifications.value + newItems
                    _notifications.value = merged
                    NotificationCacheManager.saveCache(action, merged)
                    // A full page of 20 keeps paging on and moves currentPage to 2. A page of 13
                    // ends paging and leaves currentPage unchanged.
                    _hasMore.value = response.data.size >= pageSize
                    if (_hasMore.value) {
                        currentPage++
                    }
                } else {
                    Log.d(logTag, "loadMore failed code=${response.code} message=${response.message}")
                    _hasMore.value = false
                }
            } catch (e: Exception) {
                Log.e(logTag, "loadMore error", e)
                // An exception leaves hasMore untouched, so the next call asks for the same page
                // again.
                _errorMessage.value = e.message ?: "加载失败"
            } finally {
                _isLoadingMore.value = false
            }
        }
    }

    fun markRead() {
        viewModelScope.launch {
            try {
                Log.d(logTag, "markRead action=$action")
                // The response is ignored and any exception is swallowed.
                apiService.markNotificationsRead(action = action)
            } catch (_: Exception) {
                // 静默失败
            }
        }
    }

    private suspend fun loadNotifications() {
        Log.d(logTag, "loadNotifications action=$action")
        // The cache is read only for page 1 and only until a non-empty cache has been shown.
        if (currentPage == 1 && !_isCacheLoaded.value) {
            val cachedList = NotificationCacheManager.loadCache(action)
            if (!cachedList.isNullOrEmpty()) {
                Log.d(logTag, "cacheHit action=$action count=${cachedList.size}")
                _notifications.value = cachedList
                _isCacheLoaded.value = true
                _hasMore.value = true
                _isFirstLoad.value = false
            }
        }

        _isLoading.value = true
        _errorMessage.value = null

        try {
            val response = apiService.getNotificationList(action = action, page = 1, listNum = pageSize)
            if (response.isSuccess && response.data != null) {
                Log.d(logTag, "networkSuccess action=$action count=${response.data.size}")
                // Merges only when cached items are on screen; otherwise the network page replaces
                // the list.
                val list = if (_isCacheLoaded.value && _notifications.value.isNotEmpty()) {
                    mergeNotifications(_notifications.value, response.data)
                } else {
                    response.data
                }
                _notifications.value = list
                currentPage = 1
                _hasMore.value = response.data.size >= pageSize
                NotificationCacheManager.saveCache(action, list)
            } else {
                Log.d(logTag, "networkFail action=$action code=${response.code} message=${response.message}")
                // If items are already visible, for example from the cache, a failure keeps them
                // and shows no error. Setting hasMore to false stops loadMore.
                if (_notifications.value.isEmpty()) {
                    _errorMessage.value = response.message ?: "加载失败"
                }
                _hasMore.value = false
            }
        } catch (e: Exception) {
            Log.e(logTag, "loadNotifications error", e)
            if (_notifications.value.isEmpty()) {
                _errorMessage.value = e.message ?: "加载失败"
            }
            _hasMore.value = false
        } finally {
            _isLoading.value = false
            // Cleared even on failure, so after this loadInitial reloads only while the list is
            // empty.
            _isFirstLoad.value = false
        }
    }

    /** 合并缓存和网络新数据，按nid去重 */
    private fun mergeNotifications(cached: List<NotificationItem>, incoming: List<NotificationItem>): List<NotificationItem> {
        val merged = mutableMapOf<Long, NotificationItem>()
        for (item in cached) {
            merged[item.nid] = item
        }
        for (item in incoming) {
            merged[item.nid] = item
        }
        // Incoming items overwrite cached ones with the same nid, and cached items missing from
        // page 1 are kept. For example, cached nids 5 and 3 plus incoming nids 6 and 5 give 6, 5,
        // 3, with item 5 taken from the network.
        return merged.values.sortedByDescending { it.nid }
    }
}
