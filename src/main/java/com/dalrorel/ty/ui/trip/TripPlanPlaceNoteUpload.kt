/*
 * Uploads each selected image in turn, adding its full URL to the shared Compose image list while
 * a shared counter tracks pending uploads.
 */
package com.dalrorel.ty.ui.trip

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.dalrorel.ty.data.api.QiniuUploadManager
import com.dalrorel.ty.utils.NotificationManager

internal suspend fun uploadPlaceNoteImages(
    selected: List<Uri>,
    uploadingCount: MutableState<Int>,
    context: Context,
    images: SnapshotStateList<String>
) {
    // The whole batch is counted before any upload starts, so picking 3 shows 3 pending at once.
    uploadingCount.value += selected.size
    selected.forEach { uri ->
        runCatching {
            val key = QiniuUploadManager.uploadUri(context, uri, "trip")
            images.add(QiniuUploadManager.getFullFileURL(key))
        }.onFailure {
            // A failure only shows an error and moves on to the next URI.
            NotificationManager.showError("上传失败", it.message ?: "请稍后重试")
        }
        // Runs after success or failure, so the counter returns to its prior value once every URI
        // is done.
        uploadingCount.value -= 1
    }
}
