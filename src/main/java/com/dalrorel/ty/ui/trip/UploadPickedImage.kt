/*
 * Uploads a picked image under the "active" prefix, resolves its public URL and hands it to
 * applySelectedImage, which places it by the pending target and index. The uploading target and
 * index mark which slot is busy while the suspend call runs. They are cleared after either
 * outcome. This function clears the pending target and index only on failure, so no stale slot
 * survives a failed upload.
 */
package com.dalrorel.ty.ui.trip

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ActiveDetailModule
import com.dalrorel.ty.data.api.QiniuUploadManager
import com.dalrorel.ty.utils.NotificationManager

internal suspend fun uploadPickedImage(
    target: ActivityImageTarget,
    index: Int?,
    uploadingImageTarget: MutableState<ActivityImageTarget?>,
    uploadingImageIndex: MutableState<Int?>,
    context: Context,
    uri: Uri,
    pendingImageTarget: MutableState<ActivityImageTarget?>,
    coverUrl: MutableState<String>,
    pendingImageIndex: MutableState<Int?>,
    posterUrls: MutableState<List<String>>,
    detailUrls: MutableState<List<String>>,
    editingCustomModuleId: MutableState<String>,
    detailModules: MutableState<List<ActiveDetailModule>>
) {
    uploadingImageTarget.value = target
    uploadingImageIndex.value = index
    runCatching {
        // The upload returns an object key, which getFullFileURL turns into the URL stored in
        // state.
        val objectKey = QiniuUploadManager.uploadUri(context, uri, "active")
        QiniuUploadManager.getFullFileURL(objectKey)
    }.onSuccess { publicURL ->
        // Puts the uploaded URL into whichever slot the pending target points at.
        applySelectedImage(
            pendingImageTarget,
            coverUrl,
            pendingImageIndex,
            posterUrls,
            detailUrls,
            editingCustomModuleId,
            detailModules,
            publicURL
        )
        NotificationManager.showSuccess("图片已更新")
    }.onFailure { error ->
        NotificationManager.showError(
            title = "图片上传失败",
            message = error.message ?: "请稍后重试"
        )
        // Clearing the pending selection means a retry must pick its target slot again.
        pendingImageTarget.value = null
        pendingImageIndex.value = null
    }
    // Reset on both paths, so the busy marker never outlives this call.
    uploadingImageTarget.value = null
    uploadingImageIndex.value = null
}
