/*
 * Builds the video list for a clicked post and routes playback while a loading notification is
 * shown. An empty list falls back to the plain post click. Otherwise the caller's onVideoPostClick
 * is used, and only when it is null are the list, the index and the visibility flag written into
 * the given states.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.utils.NotificationManager

suspend fun openPostOrVideoPlayback(
    post: Post,
    onPostClick: (Post) -> Unit,
    onVideoPostClick: ((List<Post>, Int) -> Unit)?,
    shouldFilterRestrictedPosts: Boolean,
    postsState: MutableState<List<Post>>,
    apiService: ApiService,
    userId: Long,
    selectedVideoPostsState: MutableState<List<Post>>,
    selectedVideoIndexState: MutableState<Int>,
    showVideoDetailState: MutableState<Boolean>,
) {
    val loadingNotification = NotificationManager.showLoading("加载中", "正在准备视频列表...")
    try {
        val (videoList, index) = prepareVideoPlaybackList(
            shouldFilterRestrictedPosts = shouldFilterRestrictedPosts,
            postsState = postsState,
            apiService = apiService,
            userId = userId,
            clickedPost = post,
        )
        if (videoList.isEmpty()) {
            onPostClick(post)
        } else if (onVideoPostClick != null) {
            onVideoPostClick(videoList, index)
        } else {
            selectedVideoPostsState.value = videoList
            selectedVideoIndexState.value = index
            showVideoDetailState.value = true
        }
    } finally {
        // This runs even if preparation throws, so the notification is hidden in every case while
        // the exception still reaches the caller.
        NotificationManager.hideNotification(loadingNotification)
    }
}
