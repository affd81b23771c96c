/*
 * Holds the liked-posts list and pages through it with ApiService.getMyPosts, a fixed page size of
 * 20 and a page counter. loadLikedPosts replaces the list from page 1. loadMore appends the next
 * page once the UI nears the end. Separate isLoading and isLoadingMore flags guard the two paths.
 * hasMore, set from the size of each returned page, stops further paging.
 */
package com.dalrorel.ty.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.model.Post

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 「喜欢的帖子」列表 ViewModel，支持分页加载更多。
 */
class LikedPostsViewModel : ViewModel() {
    private val apiService: ApiService = DalrorelApplication.apiService

    private val _posts = MutableStateFlow<List<Post>>(emptyList())
    /** 列表数据，只读暴露 */
    val posts: StateFlow<List<Post>> = _posts.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    /** 首次加载/刷新 中标志 */
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    /** 加载更多 中标志 */
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    private val _hasMore = MutableStateFlow(true)
    /** 是否还有更多数据可加载 */
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    private var page = 1
    private val pageSize = 20

    /** 加载首屏数据（forceRefresh = true 时即使正在加载也重新请求） */
    fun loadLikedPosts(forceRefresh: Boolean = false) {
        viewModelScope.launch {
            // The guard runs inside the launched coroutine. With forceRefresh it is skipped, so
            // two first-page requests can overlap.
            if (_isLoading.value && !forceRefresh) return@launch
            _isLoading.value = true
            try {
                page = 1
                // A failed or empty-data result leaves the current list and hasMore unchanged.
                val result = apiService.getMyPosts("2", "0", page, pageSize)
                val data = result.data
                if (result.isSuccess && data != null) {
                    _posts.value = data
                    // A full page suggests more may exist. For example, 20 items keep hasMore
                    // true, while 13 items set it false.
                    _hasMore.value = data.size >= pageSize
                }
            } catch (e: Exception) {
                println("❌ [LikedPostsViewModel] 加载喜欢帖子失败: ${e.message}")
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * 上拉加载更多（当当前项距离底部不足 4 条时触发）。
     *
     * 三重早退：已在加载中 / 已无更多 / 当前项距底部 ≥ 4 项
     */
    fun loadMore(current: Post) {
        if (_isLoadingMore.value || !_hasMore.value) return

        val idx = _posts.value.indexOfFirst { it.id == current.id }
        // With 20 posts, indexes 16 to 19 pass this check. An id that is not found gives -1, which
        // returns early once the list has 4 or more items.
        if (idx < _posts.value.size - 4) return

        // The flag is set before launching, so repeated calls from the same scroll return at the
        // first check.
        _isLoadingMore.value = true
        viewModelScope.launch {
            try {
                val nextPage = page + 1
                val result = apiService.getMyPosts("2", "0", nextPage, pageSize)
                val extra = result.data
                if (result.isSuccess && extra != null) {
                    // The page counter advances only on success, so after a failure a retry asks
                    // for the same page again.
                    page = nextPage
                    _posts.value = _posts.value + extra
                    _hasMore.value = extra.size >= pageSize
                } else {
                    // 请求失败或无数据 → 视为没有更多数据
                    _hasMore.value = false
                }
            } catch (e: Exception) {
                // A thrown exception leaves hasMore as it was, unlike an unsuccessful result, so a
                // later scroll can try again.
                println("❌ [LikedPostsViewModel] 加载更多喜欢帖子失败: ${e.message}")
            } finally {
                _isLoadingMore.value = false
            }
        }
    }
}
