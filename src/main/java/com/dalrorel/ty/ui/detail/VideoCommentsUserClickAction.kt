/*
 * Handles a tap on a user shown in a top-level comment, with the same steps as
 * VideoCommentsReplyUserClickAction. The keyboard is dismissed through dismissKeyboard first, and
 * then the user id goes to onUserClick.
 */
package com.dalrorel.ty.ui.detail

import android.view.View
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

@androidx.compose.material3.ExperimentalMaterial3Api
@androidx.compose.foundation.ExperimentalFoundationApi
internal class VideoCommentsUserClickAction(
    private val onUserClick: ((Long) -> Unit)?,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val view: View,
    private val clearFocusRequester: FocusRequester
) : Function1<Long, Unit> {
    override fun invoke(userId: Long) {
        dismissKeyboard(focusManager, keyboardController, view, clearFocusRequester)
        // With a null onUserClick, the tap only dismisses the keyboard and nothing navigates.
        onUserClick?.invoke(userId)
    }
}
