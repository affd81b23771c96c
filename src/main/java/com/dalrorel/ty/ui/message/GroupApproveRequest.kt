/*
 * Approves one join request by its id with the "approve" action, then reloads the pending and
 * processed lists for teamId.
 */
package com.dalrorel.ty.ui.message

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.JoinRequest
import kotlinx.coroutines.CoroutineScope

/**
 * 单独审批.
 */
suspend fun groupApproveRequest(
    apiService: ApiService,
    request: JoinRequest,
    scope: CoroutineScope,
    teamId: Long,
    isLoading: MutableState<Boolean>,
    pendingRequests: MutableState<List<JoinRequest>>,
    processedRequests: MutableState<List<JoinRequest>>
) {
    apiService.handleGroupJoinRequest(request.id, "approve")
    // The approve call's response is never checked, so the lists are fetched again once that call
    // returns.
    loadRequests(scope, apiService, teamId, isLoading, pendingRequests, processedRequests)
}
