/*
 * Click handler for a wrap-design post: it records the view, then passes the Post to onWrapClick.
 */
package com.dalrorel.ty.ui.components

import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.utils.ViewTrackingManager

internal class PostWrapClickAction(
    private val post: Post,
    private val onWrapClick: (Post) -> Unit
) : () -> Unit {
    override fun invoke() {
        // The recorded view uses post.isWrapDesign, so it is not forced to true.
        ViewTrackingManager.forceMarkAsViewed(post.id, post.isWrapDesign)
        onWrapClick(post)
    }
}
