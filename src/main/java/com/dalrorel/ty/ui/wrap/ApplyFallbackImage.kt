/*
 * Decodes the image behind a URI and stores it as the view model's user image.
 */
package com.dalrorel.ty.ui.wrap

import android.content.Context
import android.net.Uri
import com.dalrorel.ty.ui.publish.loadBitmapFromUri
import com.dalrorel.ty.utils.NotificationManager
import com.dalrorel.ty.viewmodel.WrapEditorViewModel

internal suspend fun applyFallbackImage(
    context: Context,
    uri: Uri,
    viewModel: WrapEditorViewModel
) {
    // If loadBitmapFromUri returns null, an error notification is shown instead.
    loadBitmapFromUri(context, uri)?.let { bmp ->
        viewModel.updateUserImage(bmp)
    } ?: NotificationManager.showError("选择失败", "无法解析图片")
}
