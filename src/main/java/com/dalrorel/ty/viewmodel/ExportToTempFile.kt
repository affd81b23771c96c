/*
 * Writes a bitmap as PNG into one fixed cache file and returns that file, or null if any step
 * fails.
 */
package com.dalrorel.ty.viewmodel

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream

internal fun exportToTempFile(context: Context, bitmap: Bitmap): File? =
    runCatching {
        val file = File(context.cacheDir, "DalrorelWrap.png")
        // Each call overwrites the previous export because the file name never changes.
        if (file.exists()) file.delete()
        FileOutputStream(file).use { out ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        }
        file
    }.getOrNull()
