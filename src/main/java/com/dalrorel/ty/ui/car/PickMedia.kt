/*
 * Turns a picked URI into a preview bitmap, using a video frame or a decoded image, then clears
 * the processing flag.
 */
package com.dalrorel.ty.ui.car

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState

internal suspend fun pickMedia(
    context: Context,
    uri: Uri,
    isFromImages: MutableState<Boolean>,
    selectedFrame: MutableState<Bitmap?>,
    isProcessingMedia: MutableState<Boolean>
) {
    // A null MIME type becomes empty, so that URI takes the image branch.
    val mime = context.contentResolver.getType(uri) ?: ""
    if (mime.startsWith("video")) {
        isFromImages.value = false
        val bmp = extractVideoFrame(context, uri)
        selectedFrame.value = bmp
    } else {
        isFromImages.value = true
        val bmp = loadBitmapFromUri(context, uri)
        selectedFrame.value = bmp
    }
    isProcessingMedia.value = false
}
