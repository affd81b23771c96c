/*
 * Sends the trip collaboration accept request on the IO dispatcher, then reports the result
 * through the shared Compose states and notifications. Once the request ends, accept clears
 * isAccepting. Only a successful response with a body marks the invite Joined and passes
 * currentPlanId to onAccepted.
 */
package com.dalrorel.ty.ui.message

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.utils.NotificationManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class TripInviteAcceptAction(
    private val onAccepted: (Long) -> Unit,
    private val currentPlanId: Long,
    private val currentToken: String,
    private val isAccepting: MutableState<Boolean>,
    private val inviteStatus: MutableState<TripInviteStatus>,
) {
    suspend fun accept() {
        // Any failure of the request is treated as a missing response
        val response = withContext(Dispatchers.IO) {
            runCatching {
                DalrorelApplication.apiService.acceptTripCollaborationInvite(currentToken)
            }.getOrNull()
        }
        // Cleared before the result is checked, so the flag resets after success, a failed
        // response or a thrown request.
        isAccepting.value = false

        val body = response?.data
        // Both the success flag and a non-null body are required; a success with null data takes
        // the warning branch.
        if (response?.isSuccess == true && body != null) {
            inviteStatus.value = TripInviteStatus.Joined
            NotificationManager.showSuccess("已加入共同编辑", body.title)
            onAccepted(currentPlanId)
        } else {
            // Shows the server's message when a response came back; a thrown request has no
            // response, so the generic retry text is used.
            NotificationManager.showWarning(
                "加入协作失败",
                response?.message ?: "请稍后重试"
            )
        }
    }
}
