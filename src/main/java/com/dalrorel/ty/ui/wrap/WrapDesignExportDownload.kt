/*
 * The first half of an export: it asks the view model for a temp file and stores it in
 * pendingExportFile. It then opens the create-document picker, and ExportFileWriter later reads
 * and clears that file.
 */
package com.dalrorel.ty.ui.wrap

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.dalrorel.ty.utils.NotificationManager
import com.dalrorel.ty.viewmodel.WrapDesignDetailViewModel
import java.io.File
import kotlinx.coroutines.CoroutineScope

// Downloads the design into a temp file, then asks the user where to save it.
internal class WrapDesignExportDownload(
    private val viewModel: WrapDesignDetailViewModel,
    private val context: Context,
    private val createDocumentLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val pendingExportFile: MutableState<File?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val file = viewModel.downloadToTempFile(context)
        if (file != null) {
            // The file is stored before the picker launches, so it is already set when a location
            // is chosen.
            pendingExportFile.value = file
            // "DalrorelWrap.png" is passed to the picker as the suggested document name.
            createDocumentLauncher.launch("DalrorelWrap.png")
        } else {
            // A null file leaves the state untouched and opens no picker.
            NotificationManager.showError("下载失败", "无法生成文件")
        }
    }
}
