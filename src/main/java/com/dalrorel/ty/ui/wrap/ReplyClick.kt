/*
 * A click callback that receives the tapped reply, pairs it with the captured parent comment in a
 * ReplyTarget, and hands that target to activateReplyTarget with the shared state, scope, focus
 * requester and keyboard controller.
 */
package com.dalrorel.ty.ui.wrap

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.dalrorel.ty.data.api.WrapComment
import kotlinx.coroutines.CoroutineScope

internal class ReplyClick(
    private val comment: WrapComment,
    private val activeReplyTarget: MutableState<WrapReplyTarget?>,
    private val scope: CoroutineScope,
    private val isCommentInputFocused: MutableState<Boolean>,
    private val commentInputFocusRequester: FocusRequester,
    private val keyboardController: SoftwareKeyboardController?
) : (WrapComment) -> Unit {
    override fun invoke(reply: WrapComment) {
        // Unlike CommentReplyClick, this target carries both the parent comment and the reply.
        activateReplyTarget(activeReplyTarget, scope, isCommentInputFocused, commentInputFocusRequester, keyboardController, WrapReplyTarget.ReplyTarget(comment, reply))
    }
}
