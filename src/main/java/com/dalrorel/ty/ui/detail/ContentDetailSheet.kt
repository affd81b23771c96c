package com.dalrorel.ty.ui.detail

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.utils.NotificationManager

/**
 * 帖子详情层：视频帖打开视频详情，其余打开图文详情。
 */
@Composable
fun ContentDetailSheet(
    post: Post,
    onDismiss: () -> Unit,
    onUserClick: ((Long) -> Unit)? = null,
    onHashtagClick: ((String) -> Unit)? = null
) {
    DisposableEffect(post.id) { ContentDetailSheetDisposable() }
    if (post.isVideo == 1) {
        VideoDetailScreen(listOf(post), 0, onDismiss, onUserClick, onHashtagClick)
    } else {
        ImageDetailScreen(post, onDismiss, onUserClick, onHashtagClick)
    }
}

/**
 * 按帖子 id 打开详情（推送、链接与启动页）：先取帖子详情，取不到时提示并关闭。
 */
@Composable
fun ContentDetailSheet(
    postId: Long,
    onDismiss: () -> Unit,
    onUserClick: ((Long) -> Unit)? = null
) {
    var post by remember(postId) { mutableStateOf<Post?>(null) }
    LaunchedEffect(postId) {
        val loaded = fetchPostDetailResponse(postId)?.takeIf { it.isSuccess }?.data?.data
        if (loaded == null) {
            NotificationManager.showError("打开失败", "帖子不存在或已删除")
            onDismiss()
        } else {
            post = loaded
        }
    }
    post?.let { ContentDetailSheet(it, onDismiss, onUserClick) }
}
