/*
 * Callback for a tap on a user that passes the user id, together with the captured focus, keyboard
 * and dismiss state, to openUserDetail.
 */
package com.dalrorel.ty.ui.detail

import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * onUserClick may be null and keyboardController may be null; both go to openUserDetail as they
 * are.
 */
class UserClickHandler(
    private val onUserClick: ((Long) -> Unit)?,
    private val view: View,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val isInputFocused: MutableState<Boolean>,
    private val keyboardCaptureMode: MutableState<Boolean>,
    private val clearFocusRequester: FocusRequester,
    private val onDismiss: () -> Unit
) : (Long) -> Unit {
    /**
     * All arguments are named, so the same-typed isInputFocused and keyboardCaptureMode cannot be
     * swapped.
     */
    override fun invoke(userId: Long) {
        openUserDetail(
            onUserClick = onUserClick,
            view = view,
            focusManager = focusManager,
            keyboardController = keyboardController,
            isInputFocused = isInputFocused,
            keyboardCaptureMode = keyboardCaptureMode,
            clearFocusRequester = clearFocusRequester,
            onDismiss = onDismiss,
            userId = userId
        )
    }
}
