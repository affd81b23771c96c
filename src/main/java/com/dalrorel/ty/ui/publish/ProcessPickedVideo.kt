/*
 * Replaces the selection with one video MediaItem built from the picked Uri, clears the loading
 * state and then opens the video edit sheet.
 */
package com.dalrorel.ty.ui.publish

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.MediaItem

// 处理视频选择结果
fun processPickedVideo(
    context: Context,
    uri: Uri,
    isLoading: MutableState<Boolean>,
    loadingProgress: MutableState<Float>,
    selectedMediaItems: MutableState<List<MediaItem>>,
    showVideoEditSheet: MutableState<Boolean>
) {
    isLoading.value = true
    // With one item, progress is fixed at halfway before the conversion and set to full after it.
    loadingProgress.value = 0.5f
    
    // 直接处理Uri
    val mediaItem = uriToMediaItem(context, uri, true)
    // Any earlier selection is dropped in favour of this single item.
    selectedMediaItems.value = listOf(mediaItem)
    
    loadingProgress.value = 1f
    isLoading.value = false
    
    // 自动跳转到视频编辑页面
    Log.d("PublishNavigationSheet", "🎬 打开视频编辑页面")
    showVideoEditSheet.value = true
}
