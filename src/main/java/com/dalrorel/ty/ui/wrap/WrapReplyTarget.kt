/*
 * Names what a reply answers: a top-level comment, or a reply under its parent comment.
 */
package com.dalrorel.ty.ui.wrap

import com.dalrorel.ty.data.api.WrapComment

internal sealed interface WrapReplyTarget {
    data class CommentTarget(val comment: WrapComment) : WrapReplyTarget
    data class ReplyTarget(val parentComment: WrapComment, val reply: WrapComment) : WrapReplyTarget
}
