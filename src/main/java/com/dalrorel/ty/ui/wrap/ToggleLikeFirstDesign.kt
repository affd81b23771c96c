/*
 * A callback that hands the row's first design to the view model's like toggle.
 */
package com.dalrorel.ty.ui.wrap

import com.dalrorel.ty.data.api.WrapDesign
import com.dalrorel.ty.viewmodel.WrapGalleryViewModel

private class ToggleLikeFirstDesign(
    private val galleryViewModel: WrapGalleryViewModel,
    private val row: List<WrapDesign>,
) : () -> Unit {
    override fun invoke() {
        // Throws on an empty row.
        galleryViewModel.toggleLike(row[0])
    }
}
