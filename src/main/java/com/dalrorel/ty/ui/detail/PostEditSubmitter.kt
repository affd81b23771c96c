/*
 * Sends an edit of a post in two steps. First it loads the post's current edit info. Then it calls
 * editPost with content, privacy and location, read from their states at call time, and copies
 * every other field from that info. If the load gives null or a non-success response, nothing is
 * sent and the result is null. Null also comes from any exception in either call.
 */
package com.dalrorel.ty.ui.detail

import androidx.compose.runtime.MutableState

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.model.ApiResponse

class PostEditSubmitter(
    private val apiService: ApiService,
    private val postId: Long,
    private val content: MutableState<String>,
    private val privacy: MutableState<Int>,
    private val location: MutableState<String>,
) {
    suspend operator fun invoke(): ApiResponse<JsonElement>? =
        runCatching {
            // The fields this sheet does not edit are sent back as the post's edit info holds them.
            val info = PostEditInfoLoader(apiService, postId)()?.takeIf { it.isSuccess }?.data ?: return null
            apiService.editPost(
                postId,
                content.value,
                tool = info.tool,
                privacy = privacy.value,
                aite = info.aite,
                imgsrc = info.imgsrc,
                imgpack = Gson().toJson(info.imgpack),
                vioinfo = info.vioinfo?.takeUnless { it.isJsonNull }?.toString() ?: "",
                music = info.music,
                location = location.value,
                latitude = info.latitude ?: 0.0,
                longitude = info.longitude ?: 0.0,
                prds = info.prds,
                gbprds = info.gbprds,
                activeId = info.activeId,
                tripPlanId = info.tripPlanId,
                relationType = info.relationType,
                xiaohongshuUserId = info.xiaohongshuUserId ?: "",
                douyinOpenid = info.douyinOpenid ?: "",
            )
        }.getOrNull()
}
