/*
 * Click handler for an activity shown in a post: it records the post as viewed, then passes the
 * activity's aid to the callback.
 */
package com.dalrorel.ty.ui.components

import com.dalrorel.ty.data.api.ActiveListItem
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.utils.ViewTrackingManager

internal class ActivityClickAction(
    private val post: Post,
    private val onActivityClick: (Long) -> Unit,
    private val activity: ActiveListItem
) : () -> Unit {
    override fun invoke() {
        // The view is recorded before the callback runs, so it happens whatever the callback does.
        ViewTrackingManager.forceMarkAsViewed(post.id, post.isWrapDesign)
        onActivityClick(activity.aid)
    }
}
