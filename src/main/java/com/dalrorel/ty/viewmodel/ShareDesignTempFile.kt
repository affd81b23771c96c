/*
 * Saves a bitmap as PNG in the cache directory under a timestamped name, so earlier files remain;
 * write errors reach the caller.
 */
package com.dalrorel.ty.viewmodel

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream

/**
 * 将生成好的设计图保存到缓存目录并返回文件。
 */
internal fun shareDesignTempFile(context: Context, bitmap: Bitmap): File {
    val file = File(context.cacheDir, "wrap_${System.currentTimeMillis()}.png")
    FileOutputStream(file).use { out ->
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
    }
    return file
}
