package com.dalrorel.ty.ui.profile

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.MediaItem
import com.dalrorel.ty.utils.NotificationManager

/**
 * Builds a poster from the captured bitmap, caches it and opens the publish sheet with it as the
 * only media item; every failure ends in an error notification instead of a throw.
 */
private suspend fun publishPoster(
    capturedBitmap: Bitmap,
    title: String,
    subtitle: String,
    context: Context,
    isPublishing: MutableState<Boolean>,
    displayMode: MutableState<DisplayMode>,
    publishMediaItems: MutableState<List<MediaItem>>,
    showPublishSheet: MutableState<Boolean>
) {
    isPublishing.value = true
    try {
        // The mode is read once so the poster uses the mode current at publish time.
        val mode = displayMode.value
        val posterBitmap = generatePosterBitmap(
            originalBitmap = capturedBitmap,
            title = title,
            subtitle = subtitle,
            displayMode = mode
        )
        
        val cacheUri = saveBitmapToCache(context, posterBitmap)
        if (cacheUri != null) {
            val mediaItem = MediaItem(
                uri = cacheUri,
                width = posterBitmap.width,
                height = posterBitmap.height
            )
            publishMediaItems.value = listOf(mediaItem)
            showPublishSheet.value = true
        } else {
            NotificationManager.showError("发布失败", "无法生成海报图")
        }
    } catch (e: Exception) {
        Log.e("ScanAnalysis", "发布失败: ${e.message}", e)
        NotificationManager.showError("发布失败: ${e.message}")
    } finally {
        // Runs on success, null cache result and exception alike, so the publishing flag never
        // stays set.
        isPublishing.value = false
    }
}
