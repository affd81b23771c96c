/*
 * Holds the home screen's module list as Compose state and loads it from the home module API
 * inside viewModelScope. loadModules skips duplicate or overlapping loads and stores the list on
 * success. It passes any failure to handleError, which either starts another forced load or shows
 * a manual retry button. retryLoading resets the retry budget before a forced load. Interaction
 * recording runs separately and only logs failures.
 */
package com.dalrorel.ty.viewmodel

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.HomeModuleApiService
import com.dalrorel.ty.data.api.UserModulePreference
import com.dalrorel.ty.data.model.ApiResponse
import kotlinx.coroutines.launch

private const val TAG = "HomeModulesVM"

/**
 * 首页模块状态 ViewModel：负责加载用户模块偏好、处理加载/重试/错误状态。
 */
class HomeModulesViewModel : ViewModel() {
    private val apiService = DalrorelApplication.homeModuleApiService

    var modules by mutableStateOf<List<UserModulePreference>>(emptyList())
        private set
    var isLoading by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set
    var showRetryButton by mutableStateOf(false)
        private set
    var hasInitializedView by mutableStateOf(false)
    var shouldLoadModules by mutableStateOf(false)

    private val maxAutoRetry = 3
    private var retryCount = 0

    /** 缓存状态防重复拉取 */
    private var hasInitialLoad = false

    /**
     * Recomputed from modules on every read: only entries with isVisible equal to 1 are kept,
     * highest priority first, so priorities 1, 5, 3 come out as 5, 3, 1.
     */
    val visibleModules: List<UserModulePreference>
        get() = modules
            .filter { it.isVisible == 1 }   // 过滤隐藏模块
            .sortedByDescending { it.priority } // 按优先级排序

    /**
     * 加载用户的模块偏好
     * @param force 是否强制刷新（覆盖缓存）
     */
    fun loadModules(force: Boolean = false) {
        // A non-forced call is skipped only after a successful load that gave a non-empty list, so
        // an empty result can still be reloaded.
        if (!force && hasInitialLoad && modules.isNotEmpty()) {
            Log.d(TAG, "跳过重复加载 modules=${modules.size}")
            return
        }
        // Drops calls while a request is in flight, so every completion path must reset isLoading
        // or later loads stay blocked.
        if (isLoading) return
        isLoading = true
        errorMessage = null
        Log.d(TAG, "开始加载模块 force=$force hasInitial=$hasInitialLoad")

        viewModelScope.launch {
            runCatching { apiService.getUserModules() }
                .onSuccess { resp: ApiResponse<List<UserModulePreference>> ->
                    Log.d(TAG, "模块响应 status=${resp.code} msg=${resp.message} dataCount=${resp.data?.size ?: 0}")
                    if (resp.isSuccess) {
                        // Null data in a successful response is stored as an empty list.
                        modules = resp.data ?: emptyList()
                        hasInitialLoad = true
                        isLoading = false
                        showRetryButton = false
                        retryCount = 0
                        Log.d(TAG, "模块加载成功 visible=${visibleModules.size}")
                    } else {
                        handleError(resp.message)
                    }
                }
                .onFailure { e ->
                    Log.e(TAG, "模块加载异常: ${e.message}", e)
                    handleError(e.message ?: "网络错误")
                }
        }
    }

    private fun handleError(msg: String?) {
        errorMessage = msg
        // Must be cleared before the retry below, or the isLoading guard in loadModules would drop
        // it.
        isLoading = false
        retryCount++
        Log.e(TAG, "模块加载失败 msg=$msg retry=$retryCount/$maxAutoRetry")
        // Failures 1 to 3 start a forced reload on their own, and the fourth failure in a row
        // (count 4) stops and shows the retry button.
        if (retryCount <= maxAutoRetry) {
            showRetryButton = false
            viewModelScope.launch { loadModules(true) }
        } else {
            showRetryButton = true
        }
    }

    /**
     * 重试按钮点击
     */
    fun retryLoading() {
        // Gives a manual retry a fresh budget of three automatic retries.
        retryCount = 0
        showRetryButton = false
        loadModules(true)
    }

    /**
     * 记录模块交互
     */
    fun recordModuleInteraction(moduleType: String, interactionType: String = "view") {
        viewModelScope.launch {
            val body = mapOf(
                "module_type" to moduleType,
                "interaction_type" to interactionType
            )
            // Failures here are only logged and leave the loading and error state untouched.
            runCatching { apiService.recordModuleInteraction(body) }
                .onFailure { Log.e(TAG, "记录交互失败 type=$moduleType msg=${it.message}") }
        }
    }
}
