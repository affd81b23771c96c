/*
 * Uploads a chosen image and writes its full URL into the banner editor draft, either as the cover
 * image or into one custom detail module's image list. The upload and the URL lookup run inside
 * runCatching, so an exception from either shows an error notification and leaves the draft as it
 * was. For a module image, the caller must set pendingImageModuleId, and may set
 * pendingImageIndex, before calling.
 */
package com.dalrorel.ty.ui.profile

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ActiveDetailModule
import com.dalrorel.ty.data.api.QiniuUploadManager
import com.dalrorel.ty.utils.NotificationManager

internal suspend fun uploadVehicleBannerImage(
    context: Context,
    uri: Uri,
    target: VehicleBannerImageTarget,
    draft: MutableState<VehicleControlBannerEditorDraft>,
    pendingImageModuleId: MutableState<String?>,
    pendingImageIndex: MutableState<Int?>
) {
    // Both calls share one block, so a failure in the upload or in building the URL reaches
    // onFailure.
    runCatching {
        val key = QiniuUploadManager.uploadUri(context = context, uri = uri, mediaType = "active")
        QiniuUploadManager.getFullFileURL(key)
    }.onSuccess { url ->
        when (target) {
            VehicleBannerImageTarget.COVER -> {
                draft.value = draft.value.copy(
                    coverImage = url
                )
            }

            VehicleBannerImageTarget.CUSTOM_MODULE -> {
                // With no pending module id, the uploaded URL is dropped silently: the draft is
                // not changed and no notification is shown.
                val moduleId = pendingImageModuleId.value ?: return@onSuccess
                // After the edit, the whole module list is passed back through
                // ActiveDetailModule.normalized.
                draft.value = draft.value.copy(
                    detailModules = ActiveDetailModule.normalized(
                        draft.value.detailModules.map { module ->
                            if (module.id != moduleId) {
                                // Modules other than the targeted id pass through unchanged.
                                module
                            } else {
                                // Replace the image at the pending index, or append when the index is absent or out of range.
                                val images = module.normalizedImages.toMutableList()
                                val index = pendingImageIndex.value
                                // Example: with three images, index 1 overwrites the second image,
                                // while index 5 or a null index adds a fourth image.
                                if (index != null && images.indices.contains(index)) {
                                    images[index] = url
                                } else {
                                    images.add(url)
                                }
                                module.copy(images = images)
                            }
                        }
                    )
                )
            }
        }
    }.onFailure { throwable ->
        NotificationManager.showError(
            title = "图片上传失败",
            message = throwable.message ?: "请稍后重试"
        )
    }
}
