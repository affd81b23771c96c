/*
 * Wraps a download of a row's first design as a no-argument callback, passing the held context to
 * the gallery view model.
 */
package com.dalrorel.ty.ui.wrap

import android.content.Context

import com.dalrorel.ty.data.api.WrapDesign
import com.dalrorel.ty.viewmodel.WrapGalleryViewModel

private class DownloadFirstDesign(
    private val galleryViewModel: WrapGalleryViewModel,
    private val context: Context,
    private val row: List<WrapDesign>,
) : () -> Unit {
    override fun invoke() {
        // An empty row makes this index throw before the view model is called.
        galleryViewModel.downloadDesign(context, row[0])
    }
}
