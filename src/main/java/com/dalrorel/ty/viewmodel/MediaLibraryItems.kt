/*
 * Loads the first page of device media for the library, 60 items from offset zero, through
 * PublishViewModel.loadMediaFromDevice.
 */
package com.dalrorel.ty.viewmodel

import android.content.Context

import com.dalrorel.ty.data.api.MediaItem

internal fun loadMediaLibraryItems(viewModel: PublishViewModel, context: Context): List<MediaItem> {
    return viewModel.loadMediaFromDevice(
        context = context,
        offset = 0,
        limit = 60
    )
}
