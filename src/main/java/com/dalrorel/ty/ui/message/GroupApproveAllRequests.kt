/*
 * Approves all pending join requests for the team in one call, then refreshes both request lists
 * through loadRequests.
 */
package com.dalrorel.ty.ui.message

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.JoinRequest
import kotlinx.coroutines.CoroutineScope

/**
 * 一键同意所有申请.
 */
suspend fun groupApproveAllRequests(
    apiService: ApiService,
    teamId: Long,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    pendingRequests: MutableState<List<JoinRequest>>,
    processedRequests: MutableState<List<JoinRequest>>
) {
    apiService.approveAllJoinRequests(teamId)
    // Runs only after the approve-all call returns, so the lists are fetched again instead of
    // being edited locally.
    loadRequests(scope, apiService, teamId, isLoading, pendingRequests, processedRequests)
}
