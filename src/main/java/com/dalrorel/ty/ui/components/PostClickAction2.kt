/*
 * Click handler for a whole post: it records the post as viewed, then hands the same Post to the
 * callback.
 */
package com.dalrorel.ty.ui.components

import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.utils.ViewTrackingManager

internal class PostClickAction2(
    private val post: Post,
    private val onPostClick: (Post) -> Unit
) : () -> Unit {
    override fun invoke() {
        // Tracking comes first, then the callback.
        ViewTrackingManager.forceMarkAsViewed(post.id, post.isWrapDesign)
        onPostClick(post)
    }
}
