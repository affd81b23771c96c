/*
 * A suspend block that reloads the comments for the captured designId by calling
 * viewModel.loadComments with false as its second argument.
 */
package com.dalrorel.ty.ui.wrap

import com.dalrorel.ty.viewmodel.WrapDesignDetailViewModel
import kotlinx.coroutines.CoroutineScope

internal class ReloadComments(
    private val viewModel: WrapDesignDetailViewModel,
    private val designId: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.loadComments(designId, false)
    }
}
