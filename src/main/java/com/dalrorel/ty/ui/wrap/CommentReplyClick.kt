/*
 * A no-argument click callback that builds a comment-level reply target from the captured comment
 * and hands it to activateReplyTarget, along with the shared reply-target state, scope, focus
 * flag, focus requester and keyboard controller.
 */
package com.dalrorel.ty.ui.wrap

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.dalrorel.ty.data.api.WrapComment
import kotlinx.coroutines.CoroutineScope

internal class CommentReplyClick(
    private val comment: WrapComment,
    private val activeReplyTarget: MutableState<WrapReplyTarget?>,
    private val scope: CoroutineScope,
    private val isCommentInputFocused: MutableState<Boolean>,
    private val commentInputFocusRequester: FocusRequester,
    private val keyboardController: SoftwareKeyboardController?
) : () -> Unit {
    override fun invoke() {
        // Only the top-level comment goes into this target, while ReplyClick builds the variant
        // that also carries the tapped reply.
        activateReplyTarget(activeReplyTarget, scope, isCommentInputFocused, commentInputFocusRequester, keyboardController, WrapReplyTarget.CommentTarget(comment))
    }
}
