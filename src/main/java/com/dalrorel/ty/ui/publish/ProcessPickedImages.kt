/*
 * Converts the picked image Uris into MediaItems in order, keeping loading and progress state
 * current, then stores the full list and opens the image edit sheet.
 */
package com.dalrorel.ty.ui.publish

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.MediaItem

// 处理图片选择结果
fun processPickedImages(
    uris: List<Uri>,
    isLoading: MutableState<Boolean>,
    loadingProgress: MutableState<Float>,
    context: Context,
    selectedMediaItems: MutableState<List<MediaItem>>,
    showImageEditSheet: MutableState<Boolean>
) {
    isLoading.value = true
    // Each Uri sets progress before it is converted, e.g. 3 Uris give about 0.33, 0.67 and 1.0.
    loadingProgress.value = 0f
    
    // 直接处理Uri
    val mediaItems = uris.mapIndexed { index, uri ->
        loadingProgress.value = (index + 1).toFloat() / uris.size
        Log.d("PublishNavigationSheet", "📸 处理图片 ${index + 1}: $uri")
        uriToMediaItem(context, uri, false)
    }
    
    // Assigned only after the whole list is built, replacing any earlier selection.
    selectedMediaItems.value = mediaItems
    isLoading.value = false
    
    // 自动跳转到图片编辑页面
    Log.d("PublishNavigationSheet", "📸 打开图片编辑页面")
    // Set last, so the edit sheet opens with the new selection already in place.
    showImageEditSheet.value = true
}
