/*
 * Renders the current wrap into a temporary file through the view model and then opens the system
 * create-document picker so the user can choose where to save it. If no file is produced, an error
 * notification is shown instead.
 */
package com.dalrorel.ty.ui.wrap

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.dalrorel.ty.utils.NotificationManager
import com.dalrorel.ty.viewmodel.WrapEditorViewModel
import java.io.File

suspend fun exportWrapToFile(viewModel: WrapEditorViewModel, context: Context, createDocumentLauncher: ManagedActivityResultLauncher<String, Uri?>, pendingExportFile: MutableState<File?>) {
    val exportFile = viewModel.exportToTempFile(context)
    if (exportFile != null) {
        // The file is stored before the picker launches, so it is already in place when the picker
        // returns.
        pendingExportFile.value = exportFile
        // The suggested name is wrap_ followed by the current epoch milliseconds and .png.
        createDocumentLauncher.launch("wrap_${System.currentTimeMillis()}.png")
    } else {
        NotificationManager.showError("导出失败", "无法生成图片")
    }
}
