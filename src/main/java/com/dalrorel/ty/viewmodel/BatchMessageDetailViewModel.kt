/*
 * Loads one batch-message task and its per-receiver details page by page from the application's
 * API service, exposing them as read-only state flows. loadDetail fetches the current page,
 * replacing the list on page 1 and appending otherwise, while loadMore advances the page and
 * delegates to it. A request counter lets only the newest request write results or clear the
 * loading flag.
 */
package com.dalrorel.ty.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.BatchMessageDetail
import com.dalrorel.ty.data.api.BatchMessageTask
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 群发消息详情 ViewModel
 */
class BatchMessageDetailViewModel : ViewModel() {
    private val tag = "BATCH_MSG_DETAIL"
    private val apiService = DalrorelApplication.apiService

    private val _task = MutableStateFlow<BatchMessageTask?>(null)
    val task: StateFlow<BatchMessageTask?> = _task.asStateFlow()

    private val _details = MutableStateFlow<List<BatchMessageDetail>>(emptyList())
    val details: StateFlow<List<BatchMessageDetail>> = _details.asStateFlow()

    private val _total = MutableStateFlow(0)
    val total: StateFlow<Int> = _total.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _hasMore = MutableStateFlow(true)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    private var page = 1
    private val pageSize = 20
    /**
     * Incremented on every loadDetail call; each launched coroutine compares its captured value
     * with this to detect that a newer request has superseded it.
     */
    private var requestId = 0

    fun loadDetail(taskId: Int, refresh: Boolean = false) {
        // A refresh proceeds even while a load is running, and the older request's results are
        // then discarded by the requestId checks.
        if (_isLoading.value && !refresh) return
        _isLoading.value = true
        val currentId = ++requestId
        viewModelScope.launch {
            try {
                if (refresh) page = 1
                Log.d(tag, "loadDetail start taskId=$taskId page=$page size=$pageSize refresh=$refresh")
                val response = apiService.getBatchMessageDetail(taskId, page, pageSize)
                val data = response.data
                Log.d(tag, "loadDetail response code=${response.code} success=${response.isSuccess} message=${response.message} hasData=${data != null}")
                // A stale response returns here before changing any state, including task and
                // total.
                if (currentId != requestId) return@launch

                if (response.isSuccess && data != null) {
                    _task.value = data.task
                    if (page == 1) {
                        _details.value = data.details
                    } else {
                        _details.value = _details.value + data.details
                    }
                    _total.value = data.total
                    // For example, 40 accumulated items with a total of 45 gives true, and 45 of
                    // 45 gives false.
                    _hasMore.value = _details.value.size < data.total
                    Log.d(tag, "loadDetail parsed details=${data.details.size} total=${data.total} firstReceiver=${data.details.firstOrNull()?.receiverUid}")
                } else {
                    // A failed later page keeps the items already loaded but stops further paging.
                    if (page == 1) _details.value = emptyList()
                    _hasMore.value = false
                    Log.w(tag, "loadDetail failed message=${response.message}")
                }
            } catch (e: Exception) {
                if (currentId != requestId) return@launch
                if (page == 1) _details.value = emptyList()
                _hasMore.value = false
                Log.e(tag, "loadDetail exception: ${e.message}", e)
            } finally {
                // Only the newest request clears the flag, so a superseded one cannot mark a
                // running refresh as finished.
                if (currentId == requestId) _isLoading.value = false
            }
        }
    }

    fun loadMore(taskId: Int) {
        // page is advanced before loadDetail reads it, so the request fetches the next page.
        if (_isLoading.value || !_hasMore.value) return
        page++
        loadDetail(taskId, refresh = false)
    }
}
