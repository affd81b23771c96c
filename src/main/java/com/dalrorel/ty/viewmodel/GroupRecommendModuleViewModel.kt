/*
 * Holds the home page's recommended group list as Compose state and sends join requests for a
 * chosen group. loadGroups runs one fetch at a time, guarded by isLoading. It sets hasLoadedOnce
 * whether the call succeeds or fails, so the UI can tell "not loaded yet" from "loaded but empty".
 * joinGroup sends "accept" for the team, shows a notification that depends on the outcome, and
 * passes a TeamResponse to the caller's callback. When the request throws, it builds a failed
 * TeamResponse instead.
 */
package com.dalrorel.ty.viewmodel

import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.MessageSessionRefreshBus
import com.dalrorel.ty.data.api.GroupRecommendation
import com.dalrorel.ty.data.api.TeamResponse
import com.dalrorel.ty.utils.NotificationManager

import kotlinx.coroutines.launch

/**
 * 首页群聊推荐模块：加载推荐群聊并处理加入操作。
 */
class GroupRecommendModuleViewModel : ViewModel() {
    private val apiService = DalrorelApplication.homeModuleApiService
    private val generalApi = DalrorelApplication.apiService

    var groups by mutableStateOf<List<GroupRecommendation>>(emptyList())
        private set
    var isLoading by mutableStateOf(false)
        private set
    var hasLoadedOnce by mutableStateOf(false)
        private set

    fun loadGroups() {
        // A second call while a fetch is in flight returns at once, so overlapping loads never
        // race to write groups.
        if (isLoading) return
        isLoading = true
        viewModelScope.launch {
            runCatching { apiService.getGroupRecommendations() }
                .onSuccess { resp ->
                    Log.d("HomeModulesVM", "群聊推荐响应 status=${resp.code} msg=${resp.message} count=${resp.data?.size ?: 0}")
                    // A non-success response keeps the previous list rather than clearing it,
                    // while a success with null data becomes an empty list.
                    if (resp.isSuccess) {
                        groups = resp.data ?: emptyList()
                    }
                    // This is set in both branches, so a failed first load still counts as loaded
                    // and the UI can stop waiting.
                    hasLoadedOnce = true
                    isLoading = false
                }
                .onFailure {
                    Log.e("HomeModulesVM", "群聊推荐加载失败: ${it.message}", it)
                    hasLoadedOnce = true
                    isLoading = false
                }
        }
    }

    fun joinGroup(teamId: Int, onResult: (TeamResponse) -> Unit) {
        viewModelScope.launch {
            runCatching { generalApi.respondToTeam(teamId, "accept") }
                .onSuccess { resp ->
                    if (resp.needsApproval == true) {
                        NotificationManager.showWarning(
                            title = "已提交申请",
                            message = resp.message ?: "请等待群主审核"
                        )
                    } else if (!resp.success) {
                        NotificationManager.showError(
                            title = "加入失败",
                            message = resp.message ?: "加入失败"
                        )
                    } else {
                        // Only an immediate join signals MessageSessionRefreshBus; pending and
                        // failed joins leave it untouched.
                        MessageSessionRefreshBus.emit()
                    }
                    onResult(resp)
                }
                .onFailure { error ->
                    Log.e("HomeModulesVM", "加入群聊失败 teamId=$teamId msg=${error.message}", error)
                    NotificationManager.showError(
                        title = "加入失败",
                        message = "网络错误，请重试"
                    )
                    // An exception becomes a failed TeamResponse, so the callback receives the
                    // same type for every outcome.
                    onResult(TeamResponse(false, "网络错误，请重试"))
                }
        }
    }
}
