/*
 * Turns picked image Uris into MediaItems while driving shared Compose state, so the UI can show a
 * spinner and progress and then open the image edit sheet.
 */
package com.dalrorel.ty.ui.publish

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.MediaItem

// Legacy支持的选择结果处理函数
fun processLegacyPickedImages(
    uris: List<Uri>,
    isLoading: MutableState<Boolean>,
    loadingProgress: MutableState<Float>,
    context: Context,
    selectedMediaItems: MutableState<List<MediaItem>>,
    showImageEditSheet: MutableState<Boolean>
) {
    // Progress rises in even steps, e.g. 4 Uris give 0.25, 0.5, 0.75, then 1.0, while an empty
    // list leaves it at 0.
    isLoading.value = true
    loadingProgress.value = 0f
    
    // 直接处理Uri
    val mediaItems = uris.mapIndexed { index, uri ->
        loadingProgress.value = (index + 1).toFloat() / uris.size
        Log.d("PublishNavigationSheet", "📸 处理图片 ${index + 1}: $uri")
        // false marks the item as an image; the video path passes true.
        uriToMediaItem(context, uri, false)
    }
    
    // The list is stored once, after every Uri is converted, so observers never see a partial
    // selection.
    selectedMediaItems.value = mediaItems
    isLoading.value = false
    showImageEditSheet.value = true
}
