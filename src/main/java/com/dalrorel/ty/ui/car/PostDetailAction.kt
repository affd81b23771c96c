/*
 * Opens the detail view for one post by storing it as the selected post and then turning on
 * exactly one of the image or video detail flags.
 */
package com.dalrorel.ty.ui.car

import com.dalrorel.ty.data.model.Post

internal class PostDetailAction(
    private val post: Post,
    private val selectedDetailPostState: androidx.compose.runtime.MutableState<Post?>,
    private val showImageDetailState: androidx.compose.runtime.MutableState<Boolean>,
    private val showVideoDetailState: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        selectedDetailPostState.value = post
        // A post counts as video when isVideo is 1 or videoUrl is non-blank, so a URL alone is
        // enough.
        if (post.isVideo == 1 || !post.videoUrl.isNullOrBlank()) {
            showImageDetailState.value = false
            showVideoDetailState.value = true
        } else {
            showVideoDetailState.value = false
            showImageDetailState.value = true
        }
    }
}
