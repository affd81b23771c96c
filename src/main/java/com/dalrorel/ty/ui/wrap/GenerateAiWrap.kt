/*
 * Suspends while the view model generates an AI wrap from the prompt.
 */
package com.dalrorel.ty.ui.wrap

import android.content.Context
import com.dalrorel.ty.viewmodel.WrapEditorViewModel

suspend fun generateAiWrap(viewModel: WrapEditorViewModel, context: Context, prompt: String) {
    viewModel.generateAiWrap(context, prompt)
}
