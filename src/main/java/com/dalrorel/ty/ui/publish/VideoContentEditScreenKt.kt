package com.dalrorel.ty.ui.publish

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import com.dalrorel.ty.data.api.QiniuUploadManager
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 封面处理：保存 Bitmap 为文件并上传七牛，然后回调 URL
 */
private suspend fun uploadCoverBitmap(
    context: Context,
    bitmap: Bitmap,
    onCoverUploaded: (String) -> Unit,
    onUploadStateChange: (Boolean) -> Unit
) {
    try {
        // 保存 Bitmap 到临时文件
        val tempFile = File(context.cacheDir, "cover_${System.currentTimeMillis()}.jpg")
        // use closes the stream before the upload reads the file; JPEG quality 90 trades some size
        // for cover clarity.
        FileOutputStream(tempFile).use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
        }
        
        // 上传到七牛
        val uri = Uri.fromFile(tempFile)
        val uploadUrl = QiniuUploadManager.uploadUri(
            context,
            uri,
            "cover"
        )
        val fullUrl = QiniuUploadManager.getFullFileURL(uploadUrl)
        
        // The URL callback runs on the main thread; on any exception it never fires.
        withContext(Dispatchers.Main) {
            onCoverUploaded(fullUrl)
        }
        
        Log.d("VideoContentEditScreen", "封面上传成功: $fullUrl")
        
        // 清理临时文件
        tempFile.delete()
    } catch (e: Exception) {
        Log.e("VideoContentEditScreen", "封面上传失败", e)
    } finally {
        // Runs on success and on failure, so the caller's uploading state is always cleared; it
        // switches to Main because the caller updates UI state from it.
        withContext(Dispatchers.Main) {
            onUploadStateChange(false)
        }
    }
}
