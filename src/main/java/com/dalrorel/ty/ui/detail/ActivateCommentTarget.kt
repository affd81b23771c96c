/*
 * Callback object that, when invoked, makes the given comment the active reply target. It passes a
 * CommentTarget wrapping that comment to activateReplyTarget, together with the reply-target
 * state, coroutine scope, focus state, focus requester and optional keyboard controller.
 */
package com.dalrorel.ty.ui.detail

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.dalrorel.ty.data.model.Comment
import kotlinx.coroutines.CoroutineScope

/**
 * 评论激活目标操作
 */
internal class ActivateCommentTarget(
    private val comment: Comment,
    private val activeReplyTargetState: MutableState<ImageReplyTarget?>,
    private val scope: CoroutineScope,
    private val isCommentInputFocusedState: MutableState<Boolean>,
    private val commentInputFocusRequester: FocusRequester,
    private val keyboardController: SoftwareKeyboardController?
) : () -> Unit {
    override fun invoke() {
        // A new CommentTarget is built on each call, so every invocation targets the comment this
        // instance was constructed with.
        activateReplyTarget(
            activeReplyTargetState = activeReplyTargetState,
            scope = scope,
            isCommentInputFocusedState = isCommentInputFocusedState,
            commentInputFocusRequester = commentInputFocusRequester,
            keyboardController = keyboardController,
            target = ImageReplyTarget.CommentTarget(comment = comment)
        )
    }
}
