/*
 * Fetches user activity statistics from the admin API into Compose state, exposing the result, a
 * loading flag and an error message that only this class can set. Each call to loadStats starts
 * one coroutine in viewModelScope.
 */
package com.dalrorel.ty.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrorel.ty.data.AdminAPIManager
import com.dalrorel.ty.data.api.UserActivityStats
import com.dalrorel.ty.utils.NotificationManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class UserActivityStatsViewModel : ViewModel() {
    var stats: UserActivityStats? by mutableStateOf(null)
        private set
    var isLoading: Boolean by mutableStateOf(false)
        private set
    var errorMessage: String? by mutableStateOf(null)
        private set

    fun loadStats() {
        // Ignores calls while a request is in flight, so repeated taps start only one fetch.
        if (isLoading) return
        isLoading = true
        errorMessage = null
        viewModelScope.launch {
            runCatching {
                stats = AdminAPIManager.getUserActivityStats()
            }
                .onFailure { e ->
                    if (e is CancellationException) throw e
                    errorMessage = e.message ?: "加载失败"
                    NotificationManager.showError("加载失败", errorMessage ?: "网络错误")
                }
            // Reached after success or a handled failure; a rethrown cancellation skips it.
            isLoading = false
        }
    }
}
