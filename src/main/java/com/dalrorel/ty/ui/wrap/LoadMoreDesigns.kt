/*
 * A suspending callback that asks the gallery view model for more designs, filtered by the
 * currently selected category states.
 */
package com.dalrorel.ty.ui.wrap

import androidx.compose.runtime.MutableState

import com.dalrorel.ty.viewmodel.WrapGalleryViewModel

import kotlinx.coroutines.CoroutineScope

private class LoadMoreDesigns(
    private val galleryViewModel: WrapGalleryViewModel,
    private val selectedSecondaryId: MutableState<Int?>,
    private val selectedPrimaryId: MutableState<Int?>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Both states are read when the call runs, not when the object is built. For example, a
     * selected secondary 5 sends (5, null), and no secondary sends (null, primary).
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // The primary category is only passed when no secondary category is selected.
        galleryViewModel.loadMoreDesigns(
            selectedSecondaryId.value,
            if (selectedSecondaryId.value == null) selectedPrimaryId.value else null,
        )
    }
}
