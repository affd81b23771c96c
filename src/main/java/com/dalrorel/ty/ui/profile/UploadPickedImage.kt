/*
 * Uploads the image with the "active" argument, turns the upload result into a full URL, and
 * writes that URL into the editor draft. The target, module id and image index states are only
 * read, never reset, so callers set them before calling. Failures leave the draft as it was and
 * show an error notification instead.
 */
package com.dalrorel.ty.ui.profile

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ActiveDetailModule
import com.dalrorel.ty.data.api.QiniuUploadManager
import com.dalrorel.ty.utils.NotificationManager

// Uploads the picked image and stores its URL in the draft slot chosen by the pending target.
internal suspend fun uploadPickedImage(
  context: Context,
  uri: Uri,
  pendingImageTarget: MutableState<CustomContentImageTarget?>,
  itemDraft: MutableState<CustomContentItemEditorDraft>,
  pendingDetailModuleId: MutableState<String?>,
  pendingDetailImageIndex: MutableState<Int?>,
) {
  // Any exception from the upload or the URL step goes to onFailure, so the draft never gets a
  // partial value.
  runCatching {
    QiniuUploadManager.getFullFileURL(QiniuUploadManager.uploadUri(context, uri, "active"))
  }.onSuccess { imageURL ->
    when (pendingImageTarget.value) {
      CustomContentImageTarget.ItemCover -> {
        itemDraft.value = itemDraft.value.copy(coverImage = imageURL)
      }
      CustomContentImageTarget.DetailModuleImage -> {
        val moduleId = pendingDetailModuleId.value
        // If no module id is pending, the uploaded URL is dropped.
        if (moduleId != null) {
          itemDraft.value = itemDraft.value.copy(
            detailModules = ActiveDetailModule.normalized(itemDraft.value.detailModules.map { module ->
              if (module.id == moduleId) {
                // For example, images [a, b] with index 1 become [a, url]; index 5 or null gives
                // [a, b, url].
                val images = module.normalizedImages.toMutableList()
                val index = pendingDetailImageIndex.value
                // Replace the image at the pending index, or append when there is none.
                if (index != null && index in images.indices) {
                  images[index] = imageURL
                } else {
                  images.add(imageURL)
                }
                module.copy(images = images)
              } else {
                module
              }
            })
          )
        }
      }
      // If no target is set, the upload still runs but its URL is discarded.
      null -> Unit
    }
  }.onFailure { throwable ->
    NotificationManager.showError("图片上传失败", throwable.message ?: "请稍后重试")
  }
}
