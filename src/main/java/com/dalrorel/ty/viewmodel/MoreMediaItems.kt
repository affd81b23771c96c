/*
 * Loads another page of 60 device media items, using the view model's currentPage as the page
 * index, so page 2 reads from offset 120; the page counter is not advanced here.
 */
package com.dalrorel.ty.viewmodel

import android.content.Context

import com.dalrorel.ty.data.api.MediaItem

internal fun loadMoreMediaItems(viewModel: PublishViewModel, context: Context): List<MediaItem> {
    val nextPage = viewModel.currentPage
    return viewModel.loadMediaFromDevice(
        context = context,
        offset = nextPage * 60,
        limit = 60
    )
}
