/*
 * Click callback for replying to a specific reply under a comment. A guest is sent to login. A
 * logged-in user gets the reply target set and the input focused, with the keyboard state handled
 * by focusReplyInput.
 */
package com.dalrorel.ty.ui.detail

import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.dalrorel.ty.data.LoginCoordinator
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.data.model.Comment
import com.dalrorel.ty.data.model.CommentReply

class ReplyClickHandler(
    private val comment: Comment,
    private val activeReplyTarget: MutableState<CommentReplyTarget?>,
    private val view: View,
    private val keyboardCaptureMode: MutableState<Boolean>,
    private val isInputFocused: MutableState<Boolean>,
    private val keyboardController: SoftwareKeyboardController?,
    private val inputFocusRequester: FocusRequester
) : (CommentReply) -> Unit {
    override fun invoke(reply: CommentReply) {
        // For a guest only the login flow starts; activeReplyTarget keeps its previous value and
        // the input is not focused.
        if (!UserSession.isLoggedIn()) {
            LoginCoordinator.login()
        } else {
            // The target keeps both the parent comment and the reply being answered. Writing it
            // before focusing means the target is already in state when the input gains focus.
            activeReplyTarget.value = CommentReplyTarget.ReplyTarget(
                parentComment = comment,
                reply = reply
            )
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
