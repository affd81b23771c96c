/*
 * Opens detail for a liked post: a video post opens the video viewer over every liked video, and
 * any other post opens the image detail.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.dalrorel.ty.data.model.Post

import kotlin.ranges.coerceAtLeast

internal class ShowLikedPostDetailAction(
    private val post: Post,
    private val likedPosts: State<List<Post>>,
    private val selectedVideoPosts: MutableState<List<Post>>,
    private val selectedVideoIndex: MutableState<Int>,
    private val showVideoDetail: MutableState<Boolean>,
    private val selectedPost: MutableState<Post?>,
    private val showImageDetail: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (post.isVideo == 1) {
            // If no liked video is loaded, the viewer gets a list holding just this post.
            val videos = likedPosts.value.filter { it.isVideo == 1 }.ifEmpty { listOf(post) }
            selectedVideoPosts.value = videos
            // A post id missing from the list gives -1, which is clamped to 0, so the viewer
            // starts at the first video.
            selectedVideoIndex.value = videos.indexOfFirst { it.id == post.id }.coerceAtLeast(0)
            showVideoDetail.value = true
        } else {
            selectedPost.value = post
            showImageDetail.value = true
        }
    }
}
