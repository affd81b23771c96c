/*
 * Fetches the members of the invite payload's plan by its id. An exception and a missing data
 * field both give null, so callers cannot tell them apart.
 */
package com.dalrorel.ty.ui.message

import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.TripPlanInvitePayload
import com.dalrorel.ty.data.api.TripPlanMembersResponse

/** 拉取当前协作成员，失败时返回 null */
internal suspend fun tripCollaborationMembers(payload: TripPlanInvitePayload): TripPlanMembersResponse? {
    val response = runCatching {
        DalrorelApplication.apiService.getTripCollaborationMembers(payload.plan.id)
    }.getOrNull()
    return response?.data
}
