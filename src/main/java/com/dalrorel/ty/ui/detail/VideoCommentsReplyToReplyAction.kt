/*
 * Handles a tap on a reply so the user can answer it within its thread. It receives the tapped
 * reply as its only argument. A logged-out user only triggers LoginCoordinator.login(). Otherwise
 * the target is stored and the reply input is focused.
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

@androidx.compose.material3.ExperimentalMaterial3Api
@androidx.compose.foundation.ExperimentalFoundationApi
internal class VideoCommentsReplyToReplyAction(
    private val comment: Comment,
    private val activeReplyTarget: MutableState<CommentReplyTarget?>,
    private val view: View,
    private val keyboardController: SoftwareKeyboardController?,
    private val inputFocusRequester: FocusRequester
) : Function1<CommentReply, Unit> {
    override fun invoke(reply: CommentReply) {
        if (!UserSession.isLoggedIn()) {
            LoginCoordinator.login()
            return
        }
        // Keeps both the parent comment and the reply, unlike the CommentTarget set for top-level
        // taps.
        activeReplyTarget.value = CommentReplyTarget.ReplyTarget(comment, reply)
        focusReplyInput(view, keyboardController, inputFocusRequester)
    }
}
