/*
 * This suspend block runs once a save location exists. It reads the file held in
 * pendingExportFile, which WrapDesignExportDownload fills, copies it and reports the result
 * through NotificationManager.
 */
package com.dalrorel.ty.ui.wrap

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.dalrorel.ty.utils.NotificationManager
import java.io.File
import kotlinx.coroutines.CoroutineScope

// Copies the pending temp file to the document the user picked, then clears it.
internal class ExportFileWriter(
    private val context: Context,
    private val uri: Uri,
    private val pendingExportFile: MutableState<File?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The pending file must already be set, because a null value throws here before any
        // notification is shown.
        val file = pendingExportFile.value!!
        if (copyFileToUri(context, file, uri)) {
            NotificationManager.showSuccess("保存成功", "文件已导出")
        } else {
            NotificationManager.showError("保存失败", "无法写入文件")
        }
        // The state is cleared after both success and failure.
        pendingExportFile.value = null
    }
}
