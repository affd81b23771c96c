/*
 * Holds Compose-observable state for up to six recommended trip plans and fetches page 1 from the
 * API service in a viewModelScope coroutine. Both loadIfNeeded and forceRefresh go through load,
 * which ignores calls while a request is in flight. A success stamps lastLoadTime and sets
 * hasLoadedOnce, and those two values gate later automatic reloads; a failure sets error and keeps
 * any plans that were already loaded.
 */
package com.dalrorel.ty.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.TripPlanSummary

import kotlinx.coroutines.launch

/**
 * 推荐行程模块 ViewModel：获取推荐行程，超过刷新间隔后自动重新加载，支持强制刷新
 */
class RecommendedTripModuleViewModel : ViewModel() {

    private val apiService = DalrorelApplication.apiService

    private val refreshIntervalMs = 120_000L // 2分钟
    private var lastLoadTime: Long = 0L

    var plans by mutableStateOf<List<TripPlanSummary>>(emptyList())
        private set

    var isLoading by mutableStateOf(false)
        private set

    var error by mutableStateOf<String?>(null)
        private set

    var hasLoadedOnce by mutableStateOf(false)
        private set

    fun loadIfNeeded() {
        val now = System.currentTimeMillis()
        val timeUp = now - lastLoadTime >= refreshIntervalMs
        // Skips only after a success within the interval: a call 90 s after the last success
        // returns early, while a call at 130 s reloads.
        if (hasLoadedOnce && !timeUp) return
        load(force = false)
    }

    fun forceRefresh() {
        load(force = true)
    }

    private fun load(force: Boolean) {
        if (isLoading) return
        isLoading = true
        error = null

        // A timestamp cache-bust value is sent on a forced refresh, before the first success, or
        // while the list is empty; otherwise none is sent.
        val refreshParam = if (force || !hasLoadedOnce || plans.isEmpty()) {
            System.currentTimeMillis().toString()
        } else {
            null
        }

        viewModelScope.launch {
            runCatching {
                apiService.getRecommendedTripPlans(page = 1, size = 6, cacheBust = refreshParam)
            }.onSuccess { resp ->
                if (resp.isSuccess) {
                    plans = resp.data?.list ?: emptyList()
                    hasLoadedOnce = true
                    lastLoadTime = System.currentTimeMillis()
                } else {
                    // Plans from an earlier success survive a failed response, and only a list
                    // that never loaded is cleared.
                    if (!hasLoadedOnce) plans = emptyList()
                    error = resp.message?.takeIf { it.isNotBlank() } ?: "获取推荐行程失败"
                }
            }.onFailure { e ->
                if (!hasLoadedOnce) plans = emptyList()
                error = e.message ?: "获取推荐行程失败"
            }

            // Resetting the flag after either outcome keeps later calls from being dropped by the
            // in-flight check at the top of load.
            isLoading = false
        }
    }
}
