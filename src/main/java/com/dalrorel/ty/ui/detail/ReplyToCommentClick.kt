/*
 * Click callback for replying to a comment itself. It follows the same login check and focus steps
 * as ReplyClickHandler, but it takes no argument and targets the whole comment.
 */
package com.dalrorel.ty.ui.detail

import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.dalrorel.ty.data.LoginCoordinator
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.data.model.Comment

class ReplyToCommentClick(
    private val comment: Comment,
    private val activeReplyTarget: MutableState<CommentReplyTarget?>,
    private val view: View,
    private val keyboardCaptureMode: MutableState<Boolean>,
    private val isInputFocused: MutableState<Boolean>,
    private val keyboardController: SoftwareKeyboardController?,
    private val inputFocusRequester: FocusRequester
) : () -> Unit {
    override fun invoke() {
        // Guests are sent to login, and nothing else changes.
        if (!UserSession.isLoggedIn()) {
            LoginCoordinator.login()
        } else {
            // A CommentTarget holds only the comment, unlike the ReplyTarget set by
            // ReplyClickHandler.
            activeReplyTarget.value = CommentReplyTarget.CommentTarget(comment)
            focusReplyInput(
                view = view,
                keyboardCaptureMode = keyboardCaptureMode,
                isInputFocused = isInputFocused,
                keyboardController = keyboardController,
                inputFocusRequester = inputFocusRequester
            )
        }
    }
}
