/*
 * Sends a reject response for a group invitation. On success it sets the status to Rejected,
 * stores "rejected" under the invitation's status key and shows a success notification. Server
 * failures and exceptions show an error notification instead.
 */
package com.dalrorel.ty.ui.message

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.utils.NotificationManager

internal suspend fun rejectGroupInvitation(
    apiService: ApiService,
    inv: GroupInvitationData,
    prefs: SharedPreferences,
    status: MutableState<GroupInvitationStatus>
) {
    try {
        val response = apiService.respondGroupInvitation(
            invitationId = inv.invitationId,
            action = 2
        )
        if (response.isSuccess) {
            status.value = GroupInvitationStatus.Rejected
            prefs.edit().putString(groupInvitationStatusKey(inv.invitationId), "rejected").apply()
            NotificationManager.showSuccess("已拒绝邀请")
        } else {
            NotificationManager.showError("拒绝失败", response.message)
        }
    } catch (e: Exception) {
        NotificationManager.showError("拒绝失败", e.message)
    }
}
