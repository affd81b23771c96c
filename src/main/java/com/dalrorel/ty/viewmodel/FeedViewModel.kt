/*
 * Holds the home feed's UI state as read-only StateFlows and fills it from paged calls to
 * apiService.getPostList. loadPosts appends page by page and refresh replaces the list from page
 * 1. Both drop pinned activities and products that the dismiss store has recorded. currentPage,
 * hasMore and retryCount tie these paths together. Failures on an empty list show a network error
 * and schedule up to three delayed retries. A connectivity listener started in init triggers a
 * further retry when the network returns.
 */
package com.dalrorel.ty.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.utils.NetworkMonitor
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 首页信息流 ViewModel
 * 自动检测网络状态，网络恢复时自动重试
 * 过滤「已不感兴趣」的置顶活动/商品
 */
class FeedViewModel : ViewModel() {
    private val apiService = DalrorelApplication.apiService
    /**
     * Dismissing only writes to this store; posts already shown stay in the list until the next
     * load or refresh runs them through filterDismissedPinnedContent.
     */
    private val dismissedStore = FeedPinnedContentDismissStore(DalrorelApplication.instance)

    private val _posts = MutableStateFlow<List<Post>>(emptyList())
    val posts: StateFlow<List<Post>> = _posts.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    private val _showNetworkError = MutableStateFlow(false)
    val showNetworkError: StateFlow<Boolean> = _showNetworkError.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    private val _hasMore = MutableStateFlow(true)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    /**
     * Next page to request: it starts at 1, grows by one after each successful loadPosts, and
     * refresh sets it to 2.
     */
    private var currentPage = 1
    private val pageSize = 30
    /**
     * Auto-retries since the last success or manual retry; scheduleAutoRetry stops once it reaches
     * maxAutoRetry.
     */
    private var retryCount = 0
    private val maxAutoRetry = 3
    /**
     * Makes loadInitialPosts act once per ViewModel; later calls return at once.
     */
    private var hasInitialized = false

    init {
        // 监听网络恢复自动重试
        viewModelScope.launch {
            // Every emission of true calls handleNetworkRecovery, which itself decides whether a
            // retry is needed.
            NetworkMonitor.isConnected().collect { connected ->
                if (connected) {
                    handleNetworkRecovery()
                }
            }
        }
        loadInitialPosts()
    }

    /**
     * 首次加载帖子
     */
    fun loadInitialPosts() {
        if (hasInitialized) return
        hasInitialized = true
        currentPage = 1
        _hasMore.value = true
        loadPosts()
    }

    /**
     * 加载帖子
     */
    fun loadPosts() {
        // A request is skipped while another load or a refresh is still marked as running.
        if (_isLoading.value || _isRefreshing.value) {
            return
        }

        viewModelScope.launch {
            _isLoading.value = true
            _showNetworkError.value = false
            _errorMessage.value = null
            try {
                val response = apiService.getPostList(
                    page = currentPage,
                    pageSize = pageSize,
                    includeWraps = 1,
                    includeActivities = 1,
                    includeProducts = 1,
                    includeGroupBuys = 1
                )
                println("📡 [FeedViewModel] 帖子列表响应: code=${response.code}")
                if (response.isSuccess) {
                    val newPosts = filterDismissedPinnedContent(response.getDataOrThrow())
                    // Page 1 replaces the list and later pages append to it, so a first page of 30
                    // posts sets hasMore true and moves currentPage to 2.
                    if (currentPage == 1) {
                        _posts.value = newPosts
                    } else {
                        _posts.value = _posts.value + newPosts
                    }
                    // 根据返回的数据量判断是否有更多数据
                    _hasMore.value = newPosts.size >= pageSize
                    currentPage++
                    retryCount = 0
                    println("✅ [FeedViewModel] 帖子加载成功: ${newPosts.size}条，总计${_posts.value.size}条")
                } else {
                    println("❌ [FeedViewModel] 帖子加载失败: ${response.message}")
                    _errorMessage.value = response.message
                    // The message is set on every failed response, but the full-screen error only
                    // appears when nothing is on screen; no auto-retry is scheduled for this case.
                    if (_posts.value.isEmpty()) {
                        _showNetworkError.value = true
                    }
                }
            } catch (e: Exception) {
                println("❌ [FeedViewModel] 帖子加载异常: ${e.message}")
                e.printStackTrace()
                // With posts already shown, an exception leaves the list, message and error flag
                // unchanged.
                if (_posts.value.isEmpty()) {
                    _errorMessage.value = "网络不可用，请检查网络"
                    _showNetworkError.value = true
                    // 自动重试
                    scheduleAutoRetry()
                }
            } finally {
                // Clears the flag whether the request succeeded, failed or threw, so later
                // loadPosts calls are not blocked.
                _isLoading.value = false
            }
        }
    }

    /**
     * 刷新帖子
     */
    fun refresh() {
        viewModelScope.launch {
            _isRefreshing.value = true
            // The page is reset only when the refresh succeeds, so after a failed refresh the next
            // loadMore still asks for the page after those shown.
            try {
                // Always asks for the first page, whatever currentPage holds.
                val response = apiService.getPostList(
                    page = 1,
                    pageSize = pageSize,
                    includeWraps = 1,
                    includeActivities = 1,
                    includeProducts = 1,
                    includeGroupBuys = 1
                )
                // A response that is not a success changes nothing here apart from clearing
                // isRefreshing in finally.
                if (response.isSuccess) {
                    val newPosts = filterDismissedPinnedContent(response.getDataOrThrow())
                    _posts.value = newPosts
                    _hasMore.value = newPosts.size >= pageSize
                    currentPage = 2
                    _showNetworkError.value = false
                    _errorMessage.value = null
                    retryCount = 0
                    println("✅ [FeedViewModel] 刷新成功: ${newPosts.size}条")
                }
            } catch (e: Exception) {
                println("❌ [FeedViewModel] 刷新失败: ${e.message}")
                if (_posts.value.isEmpty()) {
                    _errorMessage.value = "网络不可用，请检查网络"
                    _showNetworkError.value = true
                    scheduleAutoRetry()
                }
            } finally {
                _isRefreshing.value = false
            }
        }
    }

    /**
     * 加载更多
     */
    fun loadMore() {
        // loadPosts also refuses to run during a refresh, so this check only adds the hasMore
        // condition.
        if (_hasMore.value && !_isLoading.value) {
            loadPosts()
        }
    }

    /**
     * 不感兴趣并隐藏首页置顶活动
     */
    fun dismissPinnedActivity(activityId: Long) {
        // Ids of zero or below are ignored, which matches the filter keeping posts whose id
        // resolves to zero or less.
        if (activityId <= 0L) return
        dismissedStore.dismissActivity(activityId)
    }

    /**
     * 不感兴趣并隐藏首页置顶商品
     */
    fun dismissPinnedProduct(productId: Int) {
        if (productId <= 0) return
        dismissedStore.dismissProduct(productId)
    }

    /**
     * 重试加载
     */
    fun retryLoading() {
        // Resetting the counter gives auto-retry its full three attempts again after a manual
        // retry.
        retryCount = 0
        _showNetworkError.value = false
        // An empty list is loaded from page 1; otherwise refresh replaces the existing list.
        if (_posts.value.isEmpty()) {
            currentPage = 1
            loadPosts()
        } else {
            refresh()
        }
    }

    /**
     * 网络恢复时自动重试
     */
    private fun handleNetworkRecovery() {
        // 只有在当前有网络错误或列表为空时才自动重试
        if (_showNetworkError.value || _posts.value.isEmpty()) {
            // Each qualifying connectivity emission starts its own delayed retry; loadPosts drops
            // any retry that finds a load or refresh already running.
            viewModelScope.launch {
                delay(1000) // 延迟1秒再重试
                retryLoading()
            }
        }
    }

    /**
     * 安排自动重试
     */
    private fun scheduleAutoRetry() {
        // Delays grow as 2 s, 4 s and 6 s for attempts 1 to 3; after that nothing is scheduled
        // until a success or retryLoading resets the count.
        if (retryCount >= maxAutoRetry) return

        retryCount++
        viewModelScope.launch {
            delay(2000L * retryCount) // 延迟随重试次数线性增加
            // Checked again after the wait, so the retry is skipped if a load is running or posts
            // have arrived meanwhile.
            if (!_isLoading.value && _posts.value.isEmpty()) {
                loadPosts()
            }
        }
    }

    private fun filterDismissedPinnedContent(posts: List<Post>): List<Post> {
        if (posts.isEmpty()) return posts
        val dismissedActivityIds = dismissedStore.dismissedActivityIds()
        val dismissedProductIds = dismissedStore.dismissedProductIds()
        // When nothing has been dismissed, the list is returned as it came.
        if (dismissedActivityIds.isEmpty() && dismissedProductIds.isEmpty()) return posts
        return posts.filter { post ->
            when (post.itemType) {
                "home_activity" -> {
                    // The id is taken from feedActivityItem.aid, then aid, then activeId, and
                    // falls back to 0.
                    val activityId = post.feedActivityItem?.aid
                        ?: post.aid
                        ?: post.activeId
                        ?: 0L
                    activityId <= 0L || !dismissedActivityIds.contains(activityId)
                }
                "home_product" -> {
                    val productId = post.feedProductItem?.pid ?: 0
                    // Posts without a positive product id are kept, and all item types other than
                    // these two pass unfiltered.
                    productId <= 0 || !dismissedProductIds.contains(productId)
                }
                else -> true
            }
        }
    }
}
