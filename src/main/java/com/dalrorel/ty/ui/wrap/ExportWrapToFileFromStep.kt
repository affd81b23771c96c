/*
 * Uses the same steps as exportWrapToFile: it renders the wrap to a temporary file and opens the
 * create-document picker.
 */
package com.dalrorel.ty.ui.wrap

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.dalrorel.ty.utils.NotificationManager
import com.dalrorel.ty.viewmodel.WrapEditorViewModel
import java.io.File

suspend fun exportWrapToFileFromStep(viewModel: WrapEditorViewModel, context: Context, createDocumentLauncher: ManagedActivityResultLauncher<String, Uri?>, pendingExportFile: MutableState<File?>) {
    val exportFile = viewModel.exportToTempFile(context)
    if (exportFile != null) {
        // The file is stored before the picker launches, so it is already in place when the picker
        // returns.
        pendingExportFile.value = exportFile
        // The suggested name is wrap_ followed by the current epoch milliseconds and .png.
        createDocumentLauncher.launch("wrap_${System.currentTimeMillis()}.png")
    } else {
        // A null file means nothing is stored and no picker opens.
        NotificationManager.showError("导出失败", "无法生成图片")
    }
}
