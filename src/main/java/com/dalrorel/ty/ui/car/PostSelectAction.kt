/*
 * Binds one post to a selection callback as a no-argument function.
 */
package com.dalrorel.ty.ui.car

import com.dalrorel.ty.data.model.Post

internal class PostSelectAction(
    private val onSelectPost: (Post) -> Unit,
    private val post: Post
) : () -> Unit {
    override fun invoke() = onSelectPost(post)
}
