/*
 * Loads a bitmap from the given URI into the selected-frame state, marks it as image-sourced, then
 * clears the processing flag once the bitmap is set.
 */
package com.dalrorel.ty.ui.car

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.MutableState

internal suspend fun loadFallbackImage(
    context: Context,
    uri: Uri,
    isFromImages: MutableState<Boolean>,
    selectedFrame: MutableState<Bitmap?>,
    isProcessingMedia: MutableState<Boolean>
) {
    val bitmap = loadBitmapFromUri(context, uri)
    isFromImages.value = true
    selectedFrame.value = bitmap
    isProcessingMedia.value = false
}
