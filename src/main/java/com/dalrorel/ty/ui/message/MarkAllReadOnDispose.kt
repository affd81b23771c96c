/*
 * Serves as a disposable effect's result, calling the view model's markAllRead when the effect
 * leaves composition or restarts.
 */
package com.dalrorel.ty.ui.message

import androidx.compose.runtime.DisposableEffectResult

import com.dalrorel.ty.viewmodel.ChatDetailViewModel

internal class MarkAllReadOnDispose(
    private val viewModel: ChatDetailViewModel
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.markAllRead()
    }
}
