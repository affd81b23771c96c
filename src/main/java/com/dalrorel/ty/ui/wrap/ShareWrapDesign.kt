/*
 * Shares the design through the view model. The sheet closes and the success callback runs only
 * when a share id comes back.
 */
package com.dalrorel.ty.ui.wrap

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalrorel.ty.viewmodel.WrapEditorViewModel

suspend fun shareWrapDesign(viewModel: WrapEditorViewModel, context: Context, title: String, description: String, onShareSuccess: (Int) -> Unit, showShareSheet: MutableState<Boolean>) {
    val shareId = viewModel.shareDesign(context, title, description)
    // A null id leaves the share sheet open and skips the callback.
    if (shareId != null) {
        showShareSheet.value = false
        onShareSuccess(shareId)
    }
}
