/*
 * Suspend action that uploads the image at a Uri under the "trip" prefix, expands the returned
 * path to a full URL, applies it through the callback and stores it as current, holding the saving
 * flag true meanwhile.
 */
package com.dalrorel.ty.ui.trip

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.QiniuUploadManager
import com.dalrorel.ty.utils.NotificationManager

class TripPlaceCorrectionImageUpload(
    private val isSaving: MutableState<Boolean>,
    private val context: Context,
    private val uri: Uri,
    private val onApplyLocalImage: suspend (String) -> Unit,
    private val currentImageUrl: MutableState<String>
) : suspend () -> Unit {
    override suspend fun invoke() {
        isSaving.value = true
        // A failure at any step skips the later ones, so the current URL changes only after
        // applying succeeds, and the flag is still reset afterwards.
        runCatching {
            val filePath = QiniuUploadManager.uploadUri(
                context,
                uri,
                "trip"
            )
            val fullUrl = QiniuUploadManager.getFullFileURL(filePath)
            onApplyLocalImage(fullUrl)
            currentImageUrl.value = fullUrl
            NotificationManager.showSuccess("图片已更新")
        }.onFailure {
            NotificationManager.showError("图片上传失败", it.message ?: "请稍后重试")
        }
        isSaving.value = false
    }
}
