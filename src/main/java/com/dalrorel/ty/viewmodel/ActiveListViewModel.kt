/*
 * Keeps a paged activity list and a short recommended-trip list for one screen, published as
 * read-only StateFlows. loadIfNeeded, refresh and loadMore all go through loadContent, which uses
 * loadPhase as a guard so only one activity request runs at a time. A reset load starts page 1 and
 * also launches the recommended-trip request. A refresh that arrives mid-load cancels the running
 * jobs and sets pendingRefresh, and the finally block of the activity job then replays it.
 * resetRequestSequence lets a recommended-trip response from an older reset be dropped.
 */
package com.dalrorel.ty.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.ActiveListItem
import com.dalrorel.ty.data.api.TripPlanSummary
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ActiveListViewModel : ViewModel() {

    /**
     * Any value other than Idle means an activity request is in flight, and new loads are blocked
     * until the job's finally block returns it to Idle.
     */
    enum class LoadPhase {
        Idle,
        Initial,
        Refreshing,
        LoadingMore
    }

    private val apiService = DalrorelApplication.apiService

    private val _activities = MutableStateFlow<List<ActiveListItem>>(emptyList())
    val activities: StateFlow<List<ActiveListItem>> = _activities.asStateFlow()

    private val _recommendedTrips = MutableStateFlow<List<TripPlanSummary>>(emptyList())
    val recommendedTrips: StateFlow<List<TripPlanSummary>> = _recommendedTrips.asStateFlow()

    private val _hasMore = MutableStateFlow(true)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    private val _loadPhase = MutableStateFlow(LoadPhase.Idle)
    val loadPhase: StateFlow<LoadPhase> = _loadPhase.asStateFlow()

    private val _hasCompletedInitialLoad = MutableStateFlow(false)
    val hasCompletedInitialLoad: StateFlow<Boolean> = _hasCompletedInitialLoad.asStateFlow()

    private var activeJob: Job? = null
    private var recommendedJob: Job? = null
    private var currentPage = 1
    private val pageSize = 12
    private val recommendedPageSize = 6
    /**
     * Set in the finally block whether the first load succeeded, failed or was cancelled, so
     * loadIfNeeded starts at most one load.
     */
    private var hasLoadedOnce = false
    /**
     * Set when a reset is requested while busy, and consumed in the finally block of the running
     * activity job.
     */
    private var pendingRefresh = false
    private var latestRefreshToken = ""
    /**
     * Incremented only for reset loads, so a recommended-trip result whose captured value no
     * longer matches belongs to an older reset.
     */
    private var resetRequestSequence = 0L

    fun loadIfNeeded() {
        if (hasLoadedOnce) return
        loadContent(reset = true, phase = LoadPhase.Initial, cacheBust = null)
    }

    fun refresh() {
        // Each refresh gets a new millisecond timestamp, which is sent as cacheBust.
        latestRefreshToken = System.currentTimeMillis().toString()
        // While busy, the refresh is deferred: cancelling the jobs makes the activity job's
        // finally block run, and that block calls refresh again once the phase is Idle.
        if (_loadPhase.value != LoadPhase.Idle) {
            pendingRefresh = true
            activeJob?.cancel()
            recommendedJob?.cancel()
            return
        }
        loadContent(
            reset = true,
            phase = if (_activities.value.isEmpty()) LoadPhase.Initial else LoadPhase.Refreshing,
            cacheBust = latestRefreshToken
        )
    }

    fun loadMore() {
        if (_loadPhase.value != LoadPhase.Idle || !_hasMore.value) return
        loadContent(reset = false, phase = LoadPhase.LoadingMore, cacheBust = null)
    }

    fun loadMoreIfNeeded(currentItem: ActiveListItem) {
        if (_loadPhase.value != LoadPhase.Idle || !_hasMore.value) return
        // Items are matched by aid. An item that is no longer in the list does nothing.
        val currentIndex = _activities.value.indexOfFirst { it.aid == currentItem.aid }
        if (currentIndex < 0) return
        // Triggers within the last six items. With 30 items the threshold is 24, so indexes 24–29
        // load more. With 4 items the threshold is 0, so any item does.
        val threshold = (_activities.value.size - 6).coerceAtLeast(0)
        if (currentIndex < threshold) return
        loadMore()
    }

    private fun loadContent(
        reset: Boolean,
        phase: LoadPhase,
        cacheBust: String?
    ) {
        // A reset requested while busy is turned into a pending refresh and the activity job is
        // cancelled. A load-more request is dropped.
        if (_loadPhase.value != LoadPhase.Idle) {
            if (reset) {
                pendingRefresh = true
                activeJob?.cancel()
            }
            return
        }

        _loadPhase.value = phase
        _errorMessage.value = null
        // currentPage advances only after a non-empty page is appended, so a failed page is
        // requested again next time.
        val targetPage = if (reset) 1 else currentPage + 1
        val safePageSize = pageSize.coerceIn(1, 20)
        // Load-more reuses the current sequence and does not invalidate a recommended-trip request
        // still in flight.
        val requestSequence = if (reset) ++resetRequestSequence else resetRequestSequence

        if (reset) {
            loadRecommendedTrips(cacheBust = cacheBust, requestSequence = requestSequence)
        }

        activeJob = viewModelScope.launch {
            try {
                val response = apiService.getActiveList(
                    page = targetPage,
                    size = safePageSize,
                    cacheBust = cacheBust
                )
                println("📡 [ActiveListViewModel] 活动列表响应: code=${response.code}, page=$targetPage")

                if (!response.isSuccess) {
                    println("❌ [ActiveListViewModel] 活动加载失败: ${response.message}")
                    _errorMessage.value = response.message.takeIf { it.isNotBlank() } ?: "活动加载失败"
                    // On failure the items already loaded stay visible. hasMore is cleared only
                    // when there is nothing to show.
                    if (reset && _activities.value.isEmpty()) {
                        _hasMore.value = false
                    }
                    return@launch
                }

                val newItems = response.data ?: emptyList()
                if (reset) {
                    _activities.value = newItems
                    currentPage = 1
                } else if (newItems.isEmpty()) {
                    _hasMore.value = false
                } else {
                    val existingAids = _activities.value.map { it.aid }.toSet()
                    // Items whose aid is already in the list are skipped, so pages that overlap
                    // never produce duplicates.
                    _activities.value = _activities.value + newItems.filter { it.aid !in existingAids }
                    currentPage = targetPage
                }
                // Overrides the branches above. A full page of 12 keeps hasMore true, while 7
                // items, or none, ends paging.
                _hasMore.value = newItems.size >= safePageSize
                println("✅ [ActiveListViewModel] 活动加载成功: ${newItems.size}条, total=${_activities.value.size}条")
            } catch (error: CancellationException) {
                // 取消不视为错误，状态在 finally 中复位
            } catch (error: Exception) {
                println("❌ [ActiveListViewModel] 活动加载异常: ${error.message}")
                _errorMessage.value = error.message?.takeIf { it.isNotBlank() } ?: "活动加载失败"
                if (reset && _activities.value.isEmpty()) {
                    _hasMore.value = false
                }
            } finally {
                _loadPhase.value = LoadPhase.Idle
                hasLoadedOnce = true
                _hasCompletedInitialLoad.value = true

                // Cleared before calling refresh, so a replay that finds the phase Idle starts a
                // real load instead of queueing itself again.
                if (pendingRefresh) {
                    pendingRefresh = false
                    refresh()
                }
            }
        }
    }

    private fun loadRecommendedTrips(cacheBust: String?, requestSequence: Long) {
        recommendedJob?.cancel()
        recommendedJob = viewModelScope.launch {
            val response = runCatching {
                apiService.getRecommendedTripPlans(
                    page = 1,
                    size = recommendedPageSize,
                    cacheBust = cacheBust
                )
            }

            // Drops the result if a newer reset load has started since this request began.
            if (requestSequence != resetRequestSequence) return@launch

            response
                .onSuccess { result ->
                    if (result.isSuccess) {
                        // On success the list is replaced, even with an empty list. On any failure
                        // the current recommendations are kept.
                        _recommendedTrips.value = result.data?.list ?: emptyList()
                    } else if (_recommendedTrips.value.isEmpty()) {
                        _recommendedTrips.value = emptyList()
                    }
                }
                .onFailure {
                    if (_recommendedTrips.value.isEmpty()) {
                        _recommendedTrips.value = emptyList()
                    }
                }
        }
    }
}
