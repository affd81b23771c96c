/*
 * Callable effect that asks the liked-posts view model to load more, passing the captured post.
 */
package com.dalrorel.ty.ui.profile

import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.viewmodel.LikedPostsViewModel

internal class LoadMoreLikedPostsEffect(
    private val likedPostsViewModel: LikedPostsViewModel,
    private val post: Post,
) {
    operator fun invoke() {
        likedPostsViewModel.loadMore(post)
    }
}
