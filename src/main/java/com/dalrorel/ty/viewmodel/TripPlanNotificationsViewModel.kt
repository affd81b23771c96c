/*
 * Holds the state for a screen that combines recent public trip plans with the user's trip edit
 * requests in one timeline, and lets the user accept or reject those requests. refresh loads
 * plans, plus edit requests when logged in, in one coroutine and publishes them through StateFlows
 * along with loading and error state. timelineItems merges the two lists each time it is read.
 * handle sends an accept or reject, swaps the returned item into the request list and signals
 * other screens to reload published content. Ids of requests being handled sit in a shared set, so
 * the same request is not sent twice at once.
 */
package com.dalrorel.ty.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.PublishedContentRefreshBus
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.TripPlanEditRequestItem
import com.dalrorel.ty.data.api.TripPlanSummary
import com.dalrorel.ty.utils.NotificationManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class TripPlanNotificationsViewModel : ViewModel() {

    private val apiService = DalrorelApplication.apiService

    private val _latestPlans = MutableStateFlow<List<TripPlanSummary>>(emptyList())
    val latestPlans: StateFlow<List<TripPlanSummary>> = _latestPlans.asStateFlow()

    private val _editRequests = MutableStateFlow<List<TripPlanEditRequestItem>>(emptyList())
    val editRequests: StateFlow<List<TripPlanEditRequestItem>> = _editRequests.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    private val _handlingRequestIds = MutableStateFlow<Set<Long>>(emptySet())
    val handlingRequestIds: StateFlow<Set<Long>> = _handlingRequestIds.asStateFlow()

    /**
     * Set only after a successful load, so after a failed first load loadIfNeeded tries again.
     */
    private var hasLoadedOnce = false

    sealed interface TimelineItem {
        val stableId: String
        val sortTimestamp: Long

        data class Plan(
            val value: TripPlanSummary
        ) : TimelineItem {
            /**
             * The prefix keeps ids distinct when a plan and a request share the same numeric id.
             */
            override val stableId: String = "plan_${value.id}"
            override val sortTimestamp: Long = value.updatedAt
        }

        data class EditRequest(
            val value: TripPlanEditRequestItem
        ) : TimelineItem {
            override val stableId: String = "request_${value.id}"
            /**
             * Uses the later of the two times, so a request with createdAt 100 and updatedAt 0
             * sorts at 100.
             */
            override val sortTimestamp: Long = maxOf(value.updatedAt, value.createdAt).toLong()
        }
    }

    /**
     * This is recomputed on every read rather than exposed as a flow, so callers must read it
     * again after either list emits. The result is newest first.
     */
    val timelineItems: List<TimelineItem>
        get() = (
            _latestPlans.value.map(TimelineItem::Plan) +
                _editRequests.value.map(TimelineItem::EditRequest)
            ).sortedByDescending(TimelineItem::sortTimestamp)

    fun loadIfNeeded() {
        if (hasLoadedOnce) return
        refresh()
    }

    fun refresh() {
        // A call made while a load is running does nothing.
        if (_isLoading.value) return

        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null

            try {
                // The current time as cacheBust gives each call a different parameter value.
                val plansResponse = apiService.getPublicTripPlans(
                    page = 1,
                    size = 10,
                    cacheBust = System.currentTimeMillis().toString()
                )
                // A failed edit-request fetch is tolerated and shows as an empty list
                val requestsResponse = if (UserSession.isLoggedIn()) {
                    runCatching {
                        apiService.getTripEditRequests(page = 1, size = 20, type = "all")
                    }.getOrNull()
                } else {
                    null
                }

                // Both lists are replaced only after both calls return, so if the plan fetch
                // throws, the earlier lists stay visible.
                _latestPlans.value = plansResponse.data?.list ?: emptyList()
                _editRequests.value = requestsResponse?.data?.list ?: emptyList()
                hasLoadedOnce = true
            } catch (e: Exception) {
                // A fixed message is used when the exception has none.
                _errorMessage.value = e.message ?: "加载行程动态失败"
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun isHandling(request: TripPlanEditRequestItem): Boolean {
        return request.id in _handlingRequestIds.value
    }

    fun accept(request: TripPlanEditRequestItem) = handle(request, "accept")

    fun reject(request: TripPlanEditRequestItem) = handle(request, "reject")

    private fun handle(request: TripPlanEditRequestItem, action: String) {
        // Non-positive ids and requests that are already being handled are ignored.
        if (request.id <= 0 || request.id in _handlingRequestIds.value) return

        viewModelScope.launch {
            _handlingRequestIds.value = _handlingRequestIds.value + request.id
            try {
                val response = apiService.handleTripEditRequest(request.id, action)
                val updated = response.data
                // When the call fails or returns no data, the list stays unchanged and only an
                // error is shown; finally still clears the id.
                if (!response.isSuccess || updated == null) {
                    NotificationManager.showError(
                        title = "处理失败",
                        message = response.message.takeIf(String::isNotBlank) ?: "处理申请失败"
                    )
                    return@launch
                }

                // Replaces the entry with the matching id. If no entry matches, the list is
                // unchanged.
                _editRequests.value = _editRequests.value.map {
                    if (it.id == updated.id) updated else it
                }
                PublishedContentRefreshBus.requestRefresh()
                NotificationManager.showSuccess(
                    if (action == "accept") "已同意申请" else "已拒绝申请"
                )
            } catch (e: Exception) {
                NotificationManager.showError(
                    title = "处理失败",
                    message = e.message ?: "处理申请失败"
                )
            } finally {
                // Runs in finally, so the id is cleared after success, early return or exception,
                // and the request can be handled again.
                _handlingRequestIds.value = _handlingRequestIds.value - request.id
            }
        }
    }
}
