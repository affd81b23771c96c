/*
 * Gives Compose a DisposableEffect result whose dispose does nothing, so leaving the effect
 * releases nothing.
 */
package com.dalrorel.ty.ui.detail

import androidx.compose.runtime.DisposableEffectResult

class CommentListSheetDisposable : DisposableEffectResult {
    override fun dispose() {
    }
}
