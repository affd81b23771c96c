/*
 * Suspends while the view model loads the AI wrap history.
 */
package com.dalrorel.ty.ui.wrap

import com.dalrorel.ty.viewmodel.WrapEditorViewModel

suspend fun loadAiWrapHistory(viewModel: WrapEditorViewModel) {
    viewModel.loadAiWrapHistory()
}
