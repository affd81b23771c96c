/*
 * Fetches the related activity summary of the item's group chat; a null teamId queries id 0, and
 * exceptions yield null.
 */
package com.dalrorel.ty.ui.message

import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.GroupRelatedActivitySummary
import com.dalrorel.ty.data.api.UnifiedMessageItem

internal suspend fun fetchGroupRelatedActivity(item: UnifiedMessageItem): GroupRelatedActivitySummary? =
    runCatching { DalrorelApplication.apiService.getGroupChatDetail(item.teamId ?: 0L).data?.relatedActivity }.getOrNull()
