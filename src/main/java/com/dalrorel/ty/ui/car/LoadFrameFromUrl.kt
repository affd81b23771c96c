/*
 * Fetches a bitmap for the given URL and stores the result as the selected frame; no loading or
 * error state is touched.
 */
package com.dalrorel.ty.ui.car

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

internal suspend fun loadFrameFromUrl(
    context: Context,
    url: String,
    selectedFrame: MutableState<Bitmap?>
) {
    val bitmap = loadBitmapFromUrl(context, url)
    selectedFrame.value = bitmap
}
