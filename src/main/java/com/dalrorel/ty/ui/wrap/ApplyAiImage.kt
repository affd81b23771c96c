/*
 * Suspends while the view model applies the AI-generated image at the given URL.
 */
package com.dalrorel.ty.ui.wrap

import android.content.Context
import com.dalrorel.ty.viewmodel.WrapEditorViewModel

suspend fun applyAiImage(viewModel: WrapEditorViewModel, context: Context, url: String) {
    viewModel.applyAiGeneratedImage(context, url)
}
