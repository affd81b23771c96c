/*
 * Each tap on an image page records that page as the fullscreen start index and opens the
 * fullscreen viewer.
 */
package com.dalrorel.ty.ui.detail

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * 处理全屏点击
 */
internal suspend fun PointerInputScope.handleFullscreenTaps(
    page: Int,
    fullscreenStartIndexState: MutableState<Int>,
    showFullscreenViewerState: MutableState<Boolean>
) {
    detectTapGestures { _ ->
        fullscreenStartIndexState.value = page
        // This is set after the index, so the start page is ready when the viewer shows.
        showFullscreenViewerState.value = true
    }
}
