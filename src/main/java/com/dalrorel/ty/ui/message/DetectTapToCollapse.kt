/*
 * Waits for taps in a pointer-input scope and calls collapseInputUi on each one until the gesture
 * coroutine is cancelled.
 */
package com.dalrorel.ty.ui.message

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectTapToCollapse(collapseInputUi: () -> Unit) {
    detectTapGestures(onTap = { collapseInputUi() })
}
