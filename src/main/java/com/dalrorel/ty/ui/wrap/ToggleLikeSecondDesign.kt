/*
 * A callback that hands the row's second design to the view model's like toggle.
 */
package com.dalrorel.ty.ui.wrap

import com.dalrorel.ty.data.api.WrapDesign
import com.dalrorel.ty.viewmodel.WrapGalleryViewModel

private class ToggleLikeSecondDesign(
    private val galleryViewModel: WrapGalleryViewModel,
    private val row: List<WrapDesign>,
) : () -> Unit {
    override fun invoke() {
        // Throws if the row holds fewer than two designs.
        galleryViewModel.toggleLike(row[1])
    }
}
