/*
 * Serves as the click callback for one post in the profile list. Video posts start a coroutine in
 * scope to prepare playback through openPostOrVideoPlayback, passing along every callback and
 * state the handler was built with. Other posts go straight to onPostClick on the calling thread.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.model.Post
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PostClickHandler(
    private val post: Post,
    private val scope: CoroutineScope,
    private val onPostClick: (Post) -> Unit,
    private val onVideoPostClick: ((List<Post>, Int) -> Unit)?,
    private val shouldFilterRestrictedPosts: Boolean,
    private val postsState: MutableState<List<Post>>,
    private val apiService: ApiService,
    private val userId: Long,
    private val selectedVideoPostsState: MutableState<List<Post>>,
    private val selectedVideoIndexState: MutableState<Int>,
    private val showVideoDetailState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = handlePostClick()

    private fun handlePostClick() {
        // Only isVideo equal to 1 counts as a video, and any other value, including 0, takes the
        // plain click path.
        if (post.isVideo == 1) {
            // Launching returns at once, so the click does not block while the video list is
            // fetched.
            scope.launch {
                openPostOrVideoPlayback(
                    post = post,
                    onPostClick = onPostClick,
                    onVideoPostClick = onVideoPostClick,
                    shouldFilterRestrictedPosts = shouldFilterRestrictedPosts,
                    postsState = postsState,
                    apiService = apiService,
                    userId = userId,
                    selectedVideoPostsState = selectedVideoPostsState,
                    selectedVideoIndexState = selectedVideoIndexState,
                    showVideoDetailState = showVideoDetailState,
                )
            }
        } else {
            onPostClick(post)
        }
    }
}
