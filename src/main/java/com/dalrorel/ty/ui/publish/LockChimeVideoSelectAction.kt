/*
 * Binds one post to the selection callback, so each grid item can hold its own no-argument click
 * action.
 */
package com.dalrorel.ty.ui.publish

import com.dalrorel.ty.data.model.Post

/**
 * 选择视频后的回调，把选中的动态交给 onVideoSelected。
 */
private class LockChimeVideoSelectAction(
    private val onVideoSelected: (Post) -> Unit,
    private val post: Post,
) : () -> Unit {
    override fun invoke() {
        onVideoSelected(post)
    }
}
