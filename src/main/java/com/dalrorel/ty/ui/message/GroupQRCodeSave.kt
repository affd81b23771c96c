/*
 * Saves a QR code bitmap to the gallery, setting isSaving to true during the save, then shows a
 * success notice.
 */
package com.dalrorel.ty.ui.message

import android.content.Context
import android.graphics.Bitmap
import com.dalrorel.ty.share.saveBitmapToGallery
import androidx.compose.runtime.MutableState
import com.dalrorel.ty.utils.NotificationManager

/**
 * 保存二维码到相册.
 */
suspend fun groupQRCodeSave(context: Context, bitmap: Bitmap, isSaving: MutableState<Boolean>) {
    isSaving.value = true
    saveBitmapToGallery(context, bitmap)
    isSaving.value = false
    // This line is reached only after saveBitmapToGallery returns.
    NotificationManager.showSuccess("已保存到相册")
}
