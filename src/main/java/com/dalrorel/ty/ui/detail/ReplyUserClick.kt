/*
 * Forwards a tapped user id to onUserClick; a null callback ignores the tap.
 */
package com.dalrorel.ty.ui.detail

/**
 * 回复用户点击回调
 */
internal class ReplyUserClick(
    private val onUserClick: ((Long) -> Unit)?
) : (Long) -> Unit {
    override fun invoke(userId: Long) {
        onUserClick?.invoke(userId)
    }
}
