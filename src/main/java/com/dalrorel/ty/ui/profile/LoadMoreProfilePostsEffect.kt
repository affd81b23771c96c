/*
 * Callable effect that asks the profile view model to load more, passing the captured post.
 */
package com.dalrorel.ty.ui.profile

import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.viewmodel.ProfileViewModel

internal class LoadMoreProfilePostsEffect(
    private val profileViewModel: ProfileViewModel,
    private val post: Post,
) {
    operator fun invoke() {
        profileViewModel.loadMore(post)
    }
}
