/*
 * Copies the pending export file to a chosen URI, reports the outcome, then clears the pending
 * file.
 */
package com.dalrorel.ty.ui.wrap

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.dalrorel.ty.utils.NotificationManager
import java.io.File

internal suspend fun saveExportedFile(
    context: Context,
    uri: Uri,
    pendingExportFile: MutableState<File?>
) {
    // The caller must set pendingExportFile first, because a null value throws here.
    val file = pendingExportFile.value!!
    val saved = copyFileToUri(context, file, uri)
    if (saved) {
        NotificationManager.showSuccess("保存成功", "文件已导出")
    } else {
        NotificationManager.showError("保存失败", "无法写入文件")
    }
    // This runs after both success and failure, so retrying needs a fresh export.
    pendingExportFile.value = null
}
