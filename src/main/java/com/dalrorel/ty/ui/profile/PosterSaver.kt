/*
 * Builds a poster bitmap from the captured image, title, subtitle and current display mode, then
 * saves it to the gallery and reports the outcome through NotificationManager. The isSaving flag
 * is held true for the whole operation.
 */
package com.dalrorel.ty.ui.profile

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import androidx.compose.runtime.MutableState
import com.dalrorel.ty.utils.NotificationManager

internal suspend fun savePosterToGallery(
    capturedBitmap: Bitmap?,
    title: String,
    subtitle: String,
    context: Context,
    isSaving: MutableState<Boolean>,
    displayMode: MutableState<DisplayMode>
) {
    isSaving.value = true
    try {
        try {
            val posterBitmap = generatePosterBitmap(capturedBitmap, title, subtitle, displayMode.value)
            saveBitmapToGallery(context, posterBitmap)
            NotificationManager.showSuccess("海报已保存到相册")
        } catch (e: Exception) {
            Log.e("ScanAnalysis", "保存失败: ${e.message}", e)
            NotificationManager.showError("保存失败: ${e.message}")
        }
    } finally {
        // This is in a finally block, so the flag is cleared on every exit path, including any
        // throwable the inner catch does not handle.
        isSaving.value = false
    }
}
