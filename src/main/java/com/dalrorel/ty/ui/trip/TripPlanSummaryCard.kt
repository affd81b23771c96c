package com.dalrorel.ty.ui.trip

import com.dalrorel.ty.DalrorelApplication

/**
 * Any request failure or missing field yields an empty list; blank avatar strings are dropped and
 * the rest are trimmed.
 */
private suspend fun loadMemberAvatars(planId: Long): List<String> {
    val members = runCatching { DalrorelApplication.apiService.getTripPlanDetail(planId).data?.collaboration?.membersPreview.orEmpty() }.getOrDefault(emptyList())
    return members.mapNotNull { member -> member.avatar.trim().takeIf { it.isNotBlank() } }
}
