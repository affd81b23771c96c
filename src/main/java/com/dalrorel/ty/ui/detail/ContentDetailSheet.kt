/*
 * Picks the detail screen for a post: an isVideo value of 1 opens VideoDetailScreen with a
 * one-item list starting at index 0, and any other value opens ImageDetailScreen with the same
 * callbacks.
 */
package com.dalrorel.ty.ui.detail

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

import com.dalrorel.ty.data.model.Post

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

