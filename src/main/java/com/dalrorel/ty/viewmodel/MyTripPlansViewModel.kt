/*
 * Pages through the user's trip plan summaries from ApiService and exposes the list, paging flag,
 * error text, load phase and in-flight deletes as StateFlows for the UI. Every fetch goes through
 * loadContent, which runs one request at a time. While a load is running, page loads are ignored,
 * and reset requests cancel it and set pendingRefresh so a fresh page 1 starts once the phase is
 * back to Idle. Deletes run separately from loads and drop a plan locally only after the server
 * confirms.
 */
package com.dalrorel.ty.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.TripPlanSummary
import com.dalrorel.ty.utils.NotificationManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MyTripPlansViewModel : ViewModel() {
    /**
     * Idle means no fetch is running; the other values tell the UI which kind of fetch is in
     * progress.
     */
    enum class LoadPhase {
        Idle,
        Initial,
        Refreshing,
        LoadingMore
    }

    private val apiService: ApiService = DalrorelApplication.apiService

    private val _plans = MutableStateFlow<List<TripPlanSummary>>(emptyList())
    val plans: StateFlow<List<TripPlanSummary>> = _plans.asStateFlow()

    private val _hasMore = MutableStateFlow(true)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    private val _loadPhase = MutableStateFlow(LoadPhase.Idle)
    val loadPhase: StateFlow<LoadPhase> = _loadPhase.asStateFlow()

    private val _deletingIds = MutableStateFlow<Set<Long>>(emptySet())
    val deletingIds: StateFlow<Set<Long>> = _deletingIds.asStateFlow()

    private var currentPage: Int = 1
        private set

    private val pageSize: Int = 20
    /**
     * Set in the finally block, so a failed or cancelled first load also counts and loadIfNeeded
     * will not retry it.
     */
    private var hasLoadedOnce: Boolean = false
    /**
     * Consumed in loadContent's finally block, which clears it before calling refresh so the
     * restarted load is not deferred again.
     */
    private var pendingRefresh: Boolean = false
    private var activeJob: Job? = null

    fun loadIfNeeded() {
        if (hasLoadedOnce) {
            return
        }
        loadContent(reset = true, phase = LoadPhase.Initial)
    }

    fun refresh() {
        // A reset cannot start while a load runs; cancelling it lets its finally block reset the
        // phase to Idle and then rerun refresh.
        if (_loadPhase.value != LoadPhase.Idle) {
            pendingRefresh = true
            activeJob?.cancel()
            return
        }
        loadContent(
            reset = true,
            phase = if (_plans.value.isEmpty()) LoadPhase.Initial else LoadPhase.Refreshing
        )
    }

    fun loadMoreIfNeeded(currentItem: TripPlanSummary) {
        if (_loadPhase.value != LoadPhase.Idle || !_hasMore.value) {
            return
        }

        val index = _plans.value.indexOfFirst { it.id == currentItem.id }
        if (index < 0) return

        // With 20 loaded plans the threshold is 14, so showing any of the last six items (index 14
        // to 19) loads the next page; with fewer than six, any item triggers.
        val thresholdIndex = (_plans.value.size - 6).coerceAtLeast(0)
        if (index >= thresholdIndex) {
            loadContent(reset = false, phase = LoadPhase.LoadingMore)
        }
    }

    fun deletePlan(plan: TripPlanSummary) {
        // Non-positive ids are rejected, and an id already in deletingIds blocks a second delete
        // request for the same plan.
        if (plan.id <= 0L || _deletingIds.value.contains(plan.id)) {
            return
        }

        _deletingIds.value = _deletingIds.value + plan.id

        viewModelScope.launch {
            try {
                val response = apiService.deleteTripPlan(plan.id)
                if (response.isSuccess && response.data?.success == true) {
                    _plans.value = _plans.value.filterNot { it.id == plan.id }
                    NotificationManager.showSuccess("已删除行程")
                } else {
                    NotificationManager.showError(
                        "删除失败",
                        response.message?.takeIf { it.isNotBlank() } ?: "请稍后重试"
                    )
                }
            } catch (e: Exception) {
                NotificationManager.showError("删除失败", e.message ?: "请稍后重试")
            } finally {
                // Runs on success, failure and exception alike, so the plan's delete indicator is
                // always cleared.
                _deletingIds.value = _deletingIds.value - plan.id
            }
        }
    }

    private fun loadContent(reset: Boolean, phase: LoadPhase) {
        if (_loadPhase.value != LoadPhase.Idle) {
            if (reset) {
                pendingRefresh = true
                activeJob?.cancel()
            }
            return
        }

        _loadPhase.value = phase
        _errorMessage.value = null

        // Page loads ask for the page after the last one that returned data; resets always restart
        // at page 1.
        val requestPage = if (reset) 1 else currentPage + 1
        val safePageSize = pageSize.coerceIn(1, 40)

        activeJob = viewModelScope.launch {
            try {
                val response = apiService.getTripPlans(requestPage, safePageSize)
                println("📡 [MyTripPlansViewModel] response code=${response.code}, success=${response.isSuccess}")

                if (!response.isSuccess) {
                    _errorMessage.value = response.message?.takeIf { it.isNotBlank() } ?: "加载行程失败"
                    // Only an empty list stops paging after a failed reset; with existing rows,
                    // hasMore keeps its previous value.
                    if (reset && _plans.value.isEmpty()) {
                        _hasMore.value = false
                    }
                    return@launch
                }

                val dataList = response.data?.list ?: emptyList()
                if (reset) {
                    _plans.value = dataList
                    // currentPage only changes here or after a non-empty page, so an empty or
                    // failed page is requested again next time.
                    currentPage = 1
                } else {
                    if (dataList.isEmpty()) {
                        _hasMore.value = false
                    } else {
                        val existingIds = _plans.value.asSequence().map { it.id }.toSet()
                        val merged = ArrayList<TripPlanSummary>(_plans.value.size + dataList.size)
                        merged.addAll(_plans.value)
                        // Plans already shown are skipped, so an item that moved between pages is
                        // not listed twice.
                        merged.addAll(dataList.filter { existingIds.contains(it.id).not() })
                        _plans.value = merged
                        currentPage = requestPage
                    }
                }

                // The server's hasMore wins and runs after the empty-page branch above; without
                // it, a full page implies more, e.g. 20 of 20 gives true and 7 gives false.
                _hasMore.value = response.data?.hasMore ?: (dataList.size >= safePageSize)
                println("✅ [MyTripPlansViewModel] loaded=${dataList.size} total=${_plans.value.size} hasMore=${_hasMore.value}")
            } catch (cancellation: CancellationException) {
                // Cancelled loads are dropped silently; a pending refresh runs below
            } catch (e: Exception) {
                println("❌ [MyTripPlansViewModel] load failed: ${e.message}")
                _errorMessage.value = e.message?.takeIf { it.isNotBlank() } ?: "加载行程失败"
                if (reset && _plans.value.isEmpty()) {
                    _hasMore.value = false
                }
            } finally {
                _loadPhase.value = LoadPhase.Idle
                hasLoadedOnce = true

                if (pendingRefresh) {
                    pendingRefresh = false
                    refresh()
                }
            }
        }
    }
}
