/*
 * Callable effect that asks the Douyin posts view model to load more, passing the captured post.
 */
package com.dalrorel.ty.ui.profile

import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.viewmodel.DouyinPostsViewModel

internal class LoadMoreDouyinPostsEffect(
    private val douyinViewModel: DouyinPostsViewModel,
    private val post: Post,
) {
    operator fun invoke() {
        douyinViewModel.loadMore(post)
    }
}
