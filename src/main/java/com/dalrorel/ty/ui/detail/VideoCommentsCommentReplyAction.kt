/*
 * Handles a tap on a top-level comment to start replying to it. A logged-out user only triggers
 * LoginCoordinator.login() and returns early. Otherwise the comment becomes the shared reply
 * target and the reply input is focused.
 */
package com.dalrorel.ty.ui.detail

import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.dalrorel.ty.data.LoginCoordinator
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.data.model.Comment

@androidx.compose.material3.ExperimentalMaterial3Api
@androidx.compose.foundation.ExperimentalFoundationApi
internal class VideoCommentsCommentReplyAction(
    private val comment: Comment,
    private val activeReplyTarget: MutableState<CommentReplyTarget?>,
    private val view: View,
    private val keyboardController: SoftwareKeyboardController?,
    private val inputFocusRequester: FocusRequester
) : Function0<Unit> {
    override fun invoke() {
        if (!UserSession.isLoggedIn()) {
            LoginCoordinator.login()
            return
        }
        // This overwrites any earlier target, including a reply-to-reply one, so the next reply
        // goes to this comment.
        activeReplyTarget.value = CommentReplyTarget.CommentTarget(comment)
        focusReplyInput(view, keyboardController, inputFocusRequester)
    }
}
