/*
 * Forwards a clicked user id to onUserClick, and does nothing when onUserClick is null.
 */
package com.dalrorel.ty.ui.detail

/**
 * 评论点击回调
 */
internal class CommentUserClick(
    private val onUserClick: ((Long) -> Unit)?
) : (Long) -> Unit {
    override fun invoke(userId: Long) {
        onUserClick?.invoke(userId)
    }
}
