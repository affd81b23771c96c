/*
 * Calls reportLocationIfPossible and, only after it returns, asks the view model to load the
 * preview, passing false.
 */
package com.dalrorel.ty.ui.message

import android.content.Context
import com.dalrorel.ty.viewmodel.BatchMessageCreateViewModel

suspend fun loadPreviewAfterLocation(context: Context, viewModel: BatchMessageCreateViewModel) {
    reportLocationIfPossible(context)
    viewModel.loadPreview(false)
}
