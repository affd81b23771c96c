/*
 * Sends an accept response for a group invitation. On success it marks the shared status and
 * stored preference as accepted, records the joined team id when the server returns one, triggers
 * a message-session refresh and shows a success notification. Server failures and thrown
 * exceptions both end in an error notification.
 */
package com.dalrorel.ty.ui.message

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.MessageSessionRefreshBus
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.utils.NotificationManager

internal suspend fun acceptGroupInvitation(
    apiService: ApiService,
    inv: GroupInvitationData,
    prefs: SharedPreferences,
    status: MutableState<GroupInvitationStatus>,
    joinedTeamId: MutableState<Long>
) {
    try {
        val response = apiService.respondGroupInvitation(
            invitationId = inv.invitationId,
            action = 1
        )
        if (response.isSuccess) {
            status.value = GroupInvitationStatus.Accepted
            prefs.edit().putString(groupInvitationStatusKey(inv.invitationId), "accepted").apply()
            val resolvedTeamId = response.data?.teamId
            // A null or non-positive team id is ignored, so joinedTeamId and its stored key keep
            // their previous values.
            if (resolvedTeamId != null && resolvedTeamId > 0L) {
                joinedTeamId.value = resolvedTeamId
                prefs.edit().putLong(groupInvitationTeamIdKey(inv.invitationId), resolvedTeamId).apply()
            }
            MessageSessionRefreshBus.emit()
            NotificationManager.showSuccess("已加入群聊")
        } else {
            NotificationManager.showError("加入失败", response.message)
        }
    } catch (e: Exception) {
        NotificationManager.showError("加入失败", e.message)
    }
}
