/*
 * Turns one picked video Uri into a MediaItem, stores it as the only selection and then opens the
 * video edit sheet.
 */
package com.dalrorel.ty.ui.publish

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.MediaItem

fun processLegacyPickedVideo(
    context: Context,
    uri: Uri,
    isLoading: MutableState<Boolean>,
    loadingProgress: MutableState<Float>,
    selectedMediaItems: MutableState<List<MediaItem>>,
    showVideoEditSheet: MutableState<Boolean>
) {
    isLoading.value = true
    // A single item has no per-step measure, so progress jumps from 0.5 to 1.
    loadingProgress.value = 0.5f
    
    // true marks the item as a video.
    val mediaItem = uriToMediaItem(context, uri, true)
    selectedMediaItems.value = listOf(mediaItem)
    
    loadingProgress.value = 1f
    isLoading.value = false
    showVideoEditSheet.value = true
}
