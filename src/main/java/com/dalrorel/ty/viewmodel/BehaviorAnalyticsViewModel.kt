/*
 * Loads admin behavior analytics into Compose state that the UI observes. loadData fires four
 * AdminAPIManager requests in parallel and copies each result into its own read-only property.
 * isLoading blocks overlapping loads and is cleared after the batch, whether it succeeds or fails.
 * Failures become errorMessage and an error notification.
 */
package com.dalrorel.ty.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrorel.ty.data.AdminAPIManager
import com.dalrorel.ty.data.api.BehaviorOverview
import com.dalrorel.ty.data.api.InviteAnalysis
import com.dalrorel.ty.data.api.PopularFeature
import com.dalrorel.ty.data.api.SearchKeyword
import com.dalrorel.ty.utils.NotificationManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * 用户行为分析 ViewModel
 * 提供用户行为概览、热门功能、搜索关键词和邀请分析
 */
class BehaviorAnalyticsViewModel : ViewModel() {

    // UI 状态
    var isLoading by mutableStateOf(false)
        private set
    
    var errorMessage by mutableStateOf<String?>(null)
        private set

    // 行为概览
    var overview by mutableStateOf<BehaviorOverview?>(null)
        private set

    // 热门功能
    var popularFeatures by mutableStateOf<List<PopularFeature>>(emptyList())
        private set

    // 搜索关键词
    var searchKeywords by mutableStateOf<List<SearchKeyword>>(emptyList())
        private set

    // 邀请分析
    var inviteAnalysis by mutableStateOf<InviteAnalysis?>(null)
        private set

    /**
     * 加载所有数据
     */
    fun loadData() {
        // A call made while a load is still running is ignored, so two batches never write these
        // fields at the same time.
        if (isLoading) return
        
        isLoading = true
        // Cleared before each attempt so an old error is not shown beside new data.
        errorMessage = null
        
        viewModelScope.launch {
            runCatching {
                // 并行加载所有数据
                coroutineScope {
                    val overviewDeferred = async { AdminAPIManager.getBehaviorOverview(days = 7) }
                    val featuresDeferred = async { AdminAPIManager.getPopularFeatures(days = 7) }
                    val keywordsDeferred = async { AdminAPIManager.getSearchKeywords(days = 7) }
                    // Invite analysis covers 30 days, while the other three requests cover 7.
                    val inviteDeferred = async { AdminAPIManager.getInviteAnalysis(days = 30) }
                    
                    // Results are assigned in this order. If a later await throws, the fields
                    // assigned before it keep their new values and the rest keep their old ones.
                    overview = overviewDeferred.await()
                    popularFeatures = featuresDeferred.await().features
                    searchKeywords = keywordsDeferred.await().keywords
                    inviteAnalysis = inviteDeferred.await()
                }
            }.onFailure { e ->
                if (e is CancellationException) throw e
                errorMessage = e.message ?: "加载失败"
                NotificationManager.showError(
                    "加载失败",
                    errorMessage ?: "网络错误"
                )
            }
            isLoading = false
        }
    }
}
