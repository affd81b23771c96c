/*
 * Supplies a DisposableEffectResult whose dispose step does nothing when the effect leaves.
 */
package com.dalrorel.ty.ui.detail

import androidx.compose.runtime.DisposableEffectResult

internal class ContentDetailSheetDisposable : DisposableEffectResult {
    override fun dispose() {
    }
}
