/*
 * Fetches the version summaries for the single plan id fixed at construction and publishes them
 * with a loading flag. load replaces the list only on a successful response with data, keeps the
 * old list otherwise, and reports errors through a warning notification.
 */
package com.dalrorel.ty.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.TripPlanVersionSummary
import com.dalrorel.ty.utils.NotificationManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class TripPlanVersionHistoryViewModel(
    private val planId: Long
) : ViewModel() {

    private val apiService = DalrorelApplication.apiService

    /**
     * Starts empty, so observers see an empty list rather than null before the first load.
     */
    private val _versions = MutableStateFlow<List<TripPlanVersionSummary>>(emptyList())
    val versions: StateFlow<List<TripPlanVersionSummary>> = _versions.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private var activeJob: Job? = null

    fun load() {
        // A non-positive planId turns every call into a no-op; calls during a running load are
        // dropped.
        if (planId <= 0 || _isLoading.value) return
        _isLoading.value = true
        activeJob?.cancel()
        activeJob = viewModelScope.launch {
            try {
                val response = apiService.getTripVersionList(planId)
                val data = response.data
                if (response.isSuccess && data != null) {
                    // Replaces the previous list wholesale rather than appending to it.
                    _versions.value = data.list
                } else {
                    NotificationManager.showWarning(
                        title = "加载历史版本失败",
                        message = response.message?.takeIf { it.isNotBlank() } ?: "请稍后重试"
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation skips the warning while finally still clears the flag.
                throw e
            } catch (e: Exception) {
                NotificationManager.showWarning(
                    title = "加载历史版本失败",
                    message = e.message ?: "请稍后重试"
                )
            } finally {
                _isLoading.value = false
            }
        }
    }
}
