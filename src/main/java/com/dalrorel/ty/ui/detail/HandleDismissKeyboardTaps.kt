/*
 * Pointer-input handler that calls dismissKeyboard on every tap inside the area it is attached to.
 * It passes along the focus manager, optional keyboard controller, view and focus state.
 */
package com.dalrorel.ty.ui.detail

import android.view.View
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * 按下空白处关闭键盘
 */
internal suspend fun PointerInputScope.handleDismissKeyboardTaps(
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    view: View,
    isCommentInputFocusedState: MutableState<Boolean>
) {
    // detectTapGestures keeps listening until the pointer-input coroutine is cancelled, so this
    // function does not return while it is attached.
    detectTapGestures {
        dismissKeyboard(
            focusManager = focusManager,
            keyboardController = keyboardController,
            view = view,
            isCommentInputFocusedState = isCommentInputFocusedState
        )
    }
}
