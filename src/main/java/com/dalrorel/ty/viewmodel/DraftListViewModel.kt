/*
 * Holds the draft-box list for a screen and loads it page by page from the application's shared
 * API service. loadDrafts replaces the list with page 1, and loadMore appends the next page. Both
 * publish their progress and results through read-only StateFlows backed by private mutable ones.
 * The delete methods remove entries from the local list only after the server reports success,
 * then report the outcome through a callback.
 */
package com.dalrorel.ty.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dalrorel.ty.data.api.Draft

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 草稿箱列表 ViewModel
 * 支持分页加载
 */
class DraftListViewModel : ViewModel() {

    private val apiService = com.dalrorel.ty.DalrorelApplication.Companion.apiService

    // 草稿列表
    private val _drafts = MutableStateFlow<List<Draft>>(emptyList())
    val drafts: StateFlow<List<Draft>> = _drafts.asStateFlow()

    // 加载状态
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    // 是否正在加载更多
    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    // 是否还有更多数据
    private val _hasMore = MutableStateFlow(true)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    // 错误信息
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    // 分页状态
    private var page = 1
    /**
     * A page returning this many items counts as full, which keeps hasMore true.
     */
    private val pageSize = 9

    /**
     * 加载草稿列表（首页）
     */
    fun loadDrafts(refresh: Boolean = false) {
        // A refresh skips this guard, so two first-page loads can overlap, and whichever finishes
        // last sets the list.
        if (_isLoading.value && !refresh) return

        _isLoading.value = true
        if (refresh) _errorMessage.value = null

        viewModelScope.launch {
            try {
                // The reset happens before the request, so the page is 1 even if the request
                // fails.
                page = 1
                val response = apiService.getDraftList(page, pageSize)
                if (response.isSuccess && response.data != null) {
                    val list = response.data
                    _drafts.value = list
                    // For example, 9 items sets hasMore to true, while 7 items sets it to false
                    // and stops loadMore.
                    _hasMore.value = list.size >= pageSize
                    _errorMessage.value = null
                } else {
                    _drafts.value = emptyList()
                    _hasMore.value = false
                    _errorMessage.value = response.message.ifBlank { "加载失败，请稍后重试" }
                }
            } catch (e: Exception) {
                println("❌ [DraftListViewModel] 加载草稿失败: ${e.message}")
                // On an exception the current list and hasMore are kept, unlike the non-success
                // branch above, which clears them.
                _errorMessage.value = e.message ?: "加载失败，请稍后重试"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * 加载更多草稿
     */
    fun loadMore() {
        // Stops a second concurrent append and any request past the last page.
        if (_isLoadingMore.value || !_hasMore.value) return

        _isLoadingMore.value = true
        viewModelScope.launch {
            try {
                val nextPage = page + 1
                val response = apiService.getDraftList(nextPage, pageSize)
                if (response.isSuccess && response.data != null) {
                    val list = response.data
                    // The page is advanced only on success, so after an exception the next call
                    // asks for the same page again.
                    page = nextPage
                    // New items are appended without checking for ids already in the list.
                    _drafts.value = _drafts.value + list
                    _hasMore.value = list.size >= pageSize
                } else {
                    _hasMore.value = false
                }
            } catch (e: Exception) {
                println("❌ [DraftListViewModel] 加载更多失败: ${e.message}")
            } finally {
                _isLoadingMore.value = false
            }
        }
    }

    /**
     * 删除草稿
     */
    fun deleteDraft(draftId: Long, onComplete: (Boolean) -> Unit) {
        viewModelScope.launch {
            try {
                val response = apiService.deleteDraft(draftId.toString())
                val result = response.isSuccess && response.data?.result == true
                if (result) {
                    // The draft is dropped from the local list only once the server confirms the
                    // delete.
                    _drafts.value = _drafts.value.filter { it.id != draftId }
                    onComplete(true)
                } else {
                    onComplete(false)
                }
            } catch (e: Exception) {
                println("❌ [DraftListViewModel] 删除草稿失败: ${e.message}")
                onComplete(false)
            }
        }
    }

    /**
     * 批量删除草稿
     */
    fun deleteDrafts(ids: List<Long>, onComplete: (Boolean) -> Unit) {
        viewModelScope.launch {
            var allSuccess = true
            // Deletes run one after another, and a failure does not stop the remaining ids.
            for (id in ids) {
                try {
                    val response = apiService.deleteDraft(id.toString())
                    if (!response.isSuccess || response.data?.result != true) {
                        allSuccess = false
                    }
                } catch (e: Exception) {
                    allSuccess = false
                }
            }
            // If any delete fails, the local list is left as it is, including ids whose delete
            // succeeded, and the callback receives false.
            if (allSuccess) {
                _drafts.value = _drafts.value.filter { it.id !in ids }
            }
            onComplete(allSuccess)
        }
    }
}
