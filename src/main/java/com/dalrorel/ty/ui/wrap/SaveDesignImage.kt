/*
 * Runs three steps in order: check the URL, download a bitmap, then save it to the gallery. Each
 * failing step returns early with its own error notification.
 */
package com.dalrorel.ty.ui.wrap

import android.content.Context
import com.dalrorel.ty.data.api.WrapDesign
import com.dalrorel.ty.share.saveBitmapToGallery
import com.dalrorel.ty.ui.components.downloadBitmap
import com.dalrorel.ty.utils.NotificationManager
import com.dalrorel.ty.viewmodel.WrapDesignDetailViewModel
import kotlinx.coroutines.CoroutineScope

// Downloads the design image and stores it in the gallery, counting the download on success.
internal class SaveDesignImage(
    private val imageUrl: String?,
    private val context: Context,
    private val design: WrapDesign,
    private val viewModel: WrapDesignDetailViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val url = imageUrl
        // Null and blank URLs, such as "  ", both stop here before any download is attempted.
        if (url == null || url.isBlank()) {
            NotificationManager.showError("下载失败", "图片地址无效")
            return
        }

        val bitmap = downloadBitmap(url)
        if (bitmap == null) {
            NotificationManager.showError("下载失败", "图片解析失败")
            return
        }

        // The saved name is built from the design id, so id 42 gives "wrap_42". A null URI counts
        // as a failed save.
        val uri = saveBitmapToGallery(context, bitmap, "wrap_" + design.id)
        if (uri != null) {
            // The count increment and the download record run only after a successful save.
            viewModel.incrementDownloadCount()
            viewModel.recordDownload()
            NotificationManager.showSuccess("下载成功", "设计已保存到相册")
        } else {
            NotificationManager.showError("下载失败", "无法保存图片")
        }
    }
}
