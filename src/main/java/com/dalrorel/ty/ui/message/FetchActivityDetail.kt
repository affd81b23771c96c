/*
 * Fetches an activity's detail, passing current epoch millis as a string; any thrown failure or
 * missing data yields null.
 */
package com.dalrorel.ty.ui.message

import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.ActiveDetailResponse

internal suspend fun fetchActivityDetail(activityId: Long): ActiveDetailResponse? =
    runCatching { DalrorelApplication.apiService.getActiveDetail(activityId, System.currentTimeMillis().toString()).data }.getOrNull()
