/*
 * Identifies what the reply input answers: either a top-level comment or a reply inside a parent
 * comment's thread.
 */
package com.dalrorel.ty.ui.detail

import com.dalrorel.ty.data.model.Comment
import com.dalrorel.ty.data.model.CommentReply

sealed interface CommentReplyTarget {
    data class CommentTarget(val comment: Comment) : CommentReplyTarget
    data class ReplyTarget(val parentComment: Comment, val reply: CommentReply) : CommentReplyTarget
}
