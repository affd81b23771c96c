/*
 * Callback object invoked with a reply under a fixed parent comment; it makes that reply the
 * active reply target. It passes a ReplyTarget holding both the parent comment and the reply to
 * activateReplyTarget, along with the reply-target state, scope, focus state, focus requester and
 * optional keyboard controller.
 */
package com.dalrorel.ty.ui.detail

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.dalrorel.ty.data.model.Comment
import com.dalrorel.ty.data.model.CommentReply
import kotlinx.coroutines.CoroutineScope

/**
 * 回复激活目标操作
 */
internal class ReplyTargetAction(
    private val comment: Comment,
    private val activeReplyTargetState: MutableState<ImageReplyTarget?>,
    private val scope: CoroutineScope,
    private val isCommentInputFocusedState: MutableState<Boolean>,
    private val commentInputFocusRequester: FocusRequester,
    private val keyboardController: SoftwareKeyboardController?
) : (CommentReply) -> Unit {
    override fun invoke(reply: CommentReply) {
        // The parent comment is fixed at construction while the reply comes from each call, so one
        // instance serves every reply under that comment.
        activateReplyTarget(
            activeReplyTargetState = activeReplyTargetState,
            scope = scope,
            isCommentInputFocusedState = isCommentInputFocusedState,
            commentInputFocusRequester = commentInputFocusRequester,
            keyboardController = keyboardController,
            target = ImageReplyTarget.ReplyTarget(parentComment = comment, reply = reply)
        )
    }
}
