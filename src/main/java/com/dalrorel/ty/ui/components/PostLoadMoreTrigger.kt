/*
 * A suspend block that asks for more posts from the given post.
 */
package com.dalrorel.ty.ui.components

import com.dalrorel.ty.data.model.Post
import kotlinx.coroutines.CoroutineScope

internal class PostLoadMoreTrigger(
    private val onLoadMore: (Post) -> Unit,
    private val post: Post
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The scope is ignored, and onLoadMore gets the post it was built with.
        onLoadMore(post)
    }
}
