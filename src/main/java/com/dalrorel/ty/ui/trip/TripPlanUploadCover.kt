/*
 * Uploads a picked image as the trip cover through QiniuUploadManager, raising a busy flag and, on
 * success, storing the local uri for preview and the full remote URL.
 */
package com.dalrorel.ty.ui.trip

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.dalrorel.ty.data.api.QiniuUploadManager
import com.dalrorel.ty.utils.NotificationManager

internal suspend fun uploadCover(
    isUploadingCover: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    coverPreviewUri: MutableState<Uri?>,
    coverUrl: MutableState<String>,
) {
    isUploadingCover.value = true
    runCatching {
        val key = QiniuUploadManager.uploadUri(
            context,
            uri,
            "trip-cover",
        )
        val fullURL = QiniuUploadManager.getFullFileURL(key)
        // Both states change only after the upload and URL lookup succeed, so a failure leaves the
        // earlier cover in place.
        coverPreviewUri.value = uri
        coverUrl.value = fullURL
        NotificationManager.showSuccess("封面已更新", "点击保存后生效")
    }.onFailure { throwable ->
        NotificationManager.showError("封面上传失败", throwable.message ?: "请稍后重试")
    }
    // Reached on both outcomes because failures are caught above.
    isUploadingCover.value = false
}
