/*
 * Shows an emoji preview and marks it pressed while the finger is down, then clears both and
 * clicks only on a real release.
 */
package com.dalrorel.ty.ui.message

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

internal suspend fun PressGestureScope.handleEmojiPress(
    onPreviewChange: (EmojiPreviewState?) -> Unit,
    previewItem: EmojiItem,
    onClick: () -> Unit,
    isPressed: MutableState<Boolean>
) {
    onPreviewChange(EmojiPreviewState(previewItem))
    isPressed.value = true
    // This is false when the press is cancelled instead of released.
    val released = tryAwaitRelease()
    isPressed.value = false
    onPreviewChange(null)
    if (released) {
        onClick()
    }
}
