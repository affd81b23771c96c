/*
 * Suspends inside a pointer input scope and calls onDismiss on every detected tap.
 */
package com.dalrorel.ty.ui.publish

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectTapToDismiss(onDismiss: () -> Unit) {
    detectTapGestures(onTap = { onDismiss() })
}
