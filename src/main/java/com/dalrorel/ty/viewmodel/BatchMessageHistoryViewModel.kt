/*
 * Keeps the paged batch message task list, its total and today's usage figures as read-only
 * StateFlows for the UI, filling them from coroutines in viewModelScope that call the API service.
 * loadTasks fetches the current page and replaces the list on page 1 or appends to it on later
 * pages. loadMore advances the page and then hands off to loadTasks. A generation counter lets
 * only the newest load write results or clear the loading flag. checkTodayUsage and
 * clearAllHistory run on their own, and clearing recomputes the remaining count from the daily
 * limit.
 */
package com.dalrorel.ty.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.BatchMessageTask
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 批量消息历史ViewModel
 */
class BatchMessageHistoryViewModel : ViewModel() {
    private val apiService = DalrorelApplication.apiService
    private val tag = "BATCH_MSG_HISTORY"

    // 任务列表
    private val _tasks = MutableStateFlow<List<BatchMessageTask>>(emptyList())
    val tasks: StateFlow<List<BatchMessageTask>> = _tasks.asStateFlow()

    // 总数
    private val _total = MutableStateFlow(0)
    val total: StateFlow<Int> = _total.asStateFlow()

    // 加载状态
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    // 是否还有更多数据
    private val _hasMore = MutableStateFlow(true)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    // 今日使用次数
    private val _todayCount = MutableStateFlow(0)
    val todayCount: StateFlow<Int> = _todayCount.asStateFlow()

    // 每日限制
    private val _dailyLimit = MutableStateFlow(0)
    val dailyLimit: StateFlow<Int> = _dailyLimit.asStateFlow()
    
    // 剩余次数
    private val _remainingCount = MutableStateFlow(0)
    val remainingCount: StateFlow<Int> = _remainingCount.asStateFlow()

    /**
     * One-based page index shared by all loads: loadMore raises it before fetching, and a refresh
     * or a successful clear sets it back to 1.
     */
    private var page = 1
    private val pageSize = 20
    /**
     * Each loadTasks call increments this and its coroutine keeps a copy, so a launch whose copy
     * no longer matches knows a newer load has started.
     */
    private var loadGeneration = 0

    /**
     * 加载任务历史
     */
    fun loadTasks(refresh: Boolean = false) {
        // A refresh may start while a load is running; the earlier launch is not cancelled, but its
        // result is discarded and only the latest load clears the loading flag.
        if (_isLoading.value && !refresh) return
        _isLoading.value = true
        val generation = ++loadGeneration

        viewModelScope.launch {
            try {
                if (refresh) {
                    page = 1
                }
                Log.d(tag, "loadTasks start page=$page size=$pageSize refresh=$refresh")

                val response = apiService.getBatchMessageList(page, pageSize)
                val listData = response.data
                // Checked after the network call returns, so a response that arrives after a newer
                // refresh has begun changes no state.
                if (generation != loadGeneration) return@launch

                Log.d(
                    tag,
                    "loadTasks response code=${response.code} success=${response.isSuccess} message=${response.message} hasData=${listData != null}"
                )

                if (response.isSuccess && listData != null) {
                    val list = listData.list
                    val listSize = list.size
                    val total = listData.total
                    Log.d(
                        tag,
                        "loadTasks parsed listSize=$listSize total=$total firstUid=${list.firstOrNull()?.uid}"
                    )
                    if (page == 1) {
                        _tasks.value = list
                    } else {
                        // Later pages are appended: page 2 with 20 items after 20 already loaded
                        // gives 40.
                        _tasks.value = _tasks.value + list
                    }
                    _total.value = listData.total
                    // For example, 40 loaded with a total of 45 keeps hasMore true, and 45 of 45
                    // sets it false, which stops loadMore.
                    _hasMore.value = _tasks.value.size < listData.total
                } else {
                    Log.w(tag, "loadTasks failed message=${response.message}")
                    // A failed first page empties the list, while a failed later page keeps the
                    // items already shown but still stops paging.
                    if (page == 1) {
                        _tasks.value = emptyList()
                    }
                    _hasMore.value = false
                }
            } catch (e: Exception) {
                // An exception from a superseded load is ignored in the same way as a stale
                // response.
                if (generation != loadGeneration) return@launch
                if (page == 1) {
                    _tasks.value = emptyList()
                }
                _hasMore.value = false
                Log.e(tag, "loadTasks exception: ${e.message}", e)
            } finally {
                // Only the newest load clears the flag, so an older launch finishing early cannot
                // unblock loadMore while a refresh is still running.
                if (generation == loadGeneration) _isLoading.value = false
            }
        }
    }

    /**
     * 加载更多
     */
    fun loadMore() {
        // No request is sent while one is in flight or after the last page has loaded.
        if (!_isLoading.value && _hasMore.value) {
            page++
            loadTasks()
        }
    }

    /**
     * 检查今日使用次数
     */
    fun checkTodayUsage() {
        viewModelScope.launch {
            try {
                Log.d(tag, "checkTodayUsage start")
                val response = apiService.getBatchMessageTodayUsage()
                val data = response.data
                // On failure or an exception the three counters keep their previous values.
                if (response.isSuccess && data != null) {
                    _todayCount.value = data.count
                    _dailyLimit.value = data.limit
                    _remainingCount.value = data.remaining
                    Log.d(
                        tag,
                        "checkTodayUsage success count=${data.count} limit=${data.limit} remain=${data.remaining}"
                    )
                } else {
                    Log.w(tag, "checkTodayUsage failed code=${response.code} message=${response.message}")
                }
            } catch (e: Exception) {
                Log.e(tag, "checkTodayUsage exception: ${e.message}", e)
            }
        }
    }
    
    /**
     * 清空所有历史记录
     */
    fun clearAllHistory(onCleared: (() -> Unit)? = null) {
        viewModelScope.launch {
            try {
                val prevTodayCount = _todayCount.value
                Log.d(tag, "clearAllHistory start")
                val response = apiService.clearBatchMessageHistory()
                if (response.isSuccess) {
                    _tasks.value = emptyList()
                    _total.value = 0
                    _hasMore.value = false
                    page = 1
                    // 保留清空前的今日次数，并按每日限制重新计算剩余次数
                    _todayCount.value = prevTodayCount
                    // For example, a limit of 10 and a count of 3 give 7 remaining, and a count of
                    // 12 gives 0 instead of −2.
                    _remainingCount.value = (_dailyLimit.value - prevTodayCount).coerceAtLeast(0)
                    // The callback runs only after the server reports success and the local state
                    // has been reset.
                    onCleared?.invoke()
                    Log.d(tag, "clearAllHistory success")
                } else {
                    Log.w(tag, "clearAllHistory failed code=${response.code} message=${response.message}")
                }
            } catch (e: Exception) {
                Log.e(tag, "clearAllHistory exception: ${e.message}", e)
            }
        }
    }
}
