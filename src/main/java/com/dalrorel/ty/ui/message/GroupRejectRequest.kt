/*
 * Rejects one join request by its id with the "reject" action, then reloads the pending and
 * processed lists for teamId.
 */
package com.dalrorel.ty.ui.message

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.JoinRequest
import kotlinx.coroutines.CoroutineScope

/**
 * 单独拒绝.
 */
suspend fun groupRejectRequest(
    apiService: ApiService,
    request: JoinRequest,
    scope: CoroutineScope,
    teamId: Long,
    isLoading: MutableState<Boolean>,
    pendingRequests: MutableState<List<JoinRequest>>,
    processedRequests: MutableState<List<JoinRequest>>
) {
    apiService.handleGroupJoinRequest(request.id, "reject")
    // This is the same refresh as approval: the lists are fetched again once the reject call
    // returns, whatever its response.
    loadRequests(scope, apiService, teamId, isLoading, pendingRequests, processedRequests)
}
