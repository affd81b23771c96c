/*
 * Resolves a post's video address, fetching the post detail only when the post itself has none,
 * and publishes it as the selected lock-chime video source or shows an error.
 */
package com.dalrorel.ty.ui.publish

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.utils.NotificationManager

internal suspend fun loadSelectedVideo(post: Post, selectedVideo: MutableState<LockChimeVideoSource?>) {
    var videoUrl = post.videoUrl?.takeIf { it.isNotBlank() }
    if (videoUrl == null) {
        // Any failure of the detail request, including a thrown exception, becomes null and falls
        // through to the error branch.
        val detail = runCatching {
            DalrorelApplication.apiService.fetchPostDetail(post.id).data
        }.getOrNull()
        videoUrl = detail?.data?.videoUrl
    }
    if (videoUrl != null && videoUrl.isNotBlank()) {
        selectedVideo.value = LockChimeVideoSource(
            id = post.id.toString(),
            title = post.content?.takeIf { it.isNotBlank() } ?: "视频动态",
            thumbnail = resolvePostCover(post),
            videoUri = Uri.parse(videoUrl),
            sourceDescription = "社区动态",
        )
    } else {
        NotificationManager.showError("选择失败", "视频地址无效")
    }
}
