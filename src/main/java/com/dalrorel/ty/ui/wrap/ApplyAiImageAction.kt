/*
 * Packs applying an AI image into a no-argument callback that can be passed where a () -> Unit is
 * expected.
 */
package com.dalrorel.ty.ui.wrap

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalrorel.ty.viewmodel.WrapEditorViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ApplyAiImageAction(private val scope: CoroutineScope, private val showAiPromptSheet: MutableState<Boolean>, private val viewModel: WrapEditorViewModel, private val context: Context, private val url: String) : () -> Unit {
    override fun invoke() {
        // Hides the prompt sheet right away, before the apply step in the coroutine starts.
        showAiPromptSheet.value = false
        scope.launch(
            block = { applyAiImage(viewModel, context, url) }
        )
    }
}
