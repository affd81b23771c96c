/*
 * Looks up a collaboration invite by its token, and returns null when the request throws or has no
 * data.
 */
package com.dalrorel.ty.ui.message

import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.TripPlanInvitePayload

/** 解析协作邀请 token */
internal suspend fun tripCollaborationInvite(token: String): TripPlanInvitePayload? {
    val response = runCatching {
        DalrorelApplication.apiService.getTripCollaborationInvite(token)
    }.getOrNull()
    return response?.data
}
