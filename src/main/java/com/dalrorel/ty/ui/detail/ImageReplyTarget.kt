/*
 * Names the item an image reply answers, as one of two closed cases.
 */
package com.dalrorel.ty.ui.detail

import com.dalrorel.ty.data.model.Comment
import com.dalrorel.ty.data.model.CommentReply

internal sealed interface ImageReplyTarget {
    data class CommentTarget(val comment: Comment) : ImageReplyTarget
    /**
     * Keeps the parent comment alongside the nested reply being answered.
     */
    data class ReplyTarget(
        val parentComment: Comment,
        val reply: CommentReply
    ) : ImageReplyTarget
}
