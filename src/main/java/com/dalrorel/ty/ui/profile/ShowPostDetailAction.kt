/*
 * Opens detail for a post from the posts list: a video opens the video viewer over all listed
 * videos, and otherwise the image detail opens.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.dalrorel.ty.data.model.Post

import kotlin.ranges.coerceAtLeast

internal class ShowPostDetailAction(
    private val post: Post,
    private val posts: State<List<Post>>,
    private val selectedVideoPosts: MutableState<List<Post>>,
    private val selectedVideoIndex: MutableState<Int>,
    private val showVideoDetail: MutableState<Boolean>,
    private val selectedPost: MutableState<Post?>,
    private val showImageDetail: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (post.isVideo == 1) {
            // The one-item fallback means the viewer never receives an empty list.
            val videos = posts.value.filter { it.isVideo == 1 }.ifEmpty { listOf(post) }
            selectedVideoPosts.value = videos
            // A missing id yields -1, which is clamped to 0, the first video.
            selectedVideoIndex.value = videos.indexOfFirst { it.id == post.id }.coerceAtLeast(0)
            showVideoDetail.value = true
        } else {
            selectedPost.value = post
            showImageDetail.value = true
        }
    }
}
