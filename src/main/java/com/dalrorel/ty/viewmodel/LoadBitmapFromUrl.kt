/*
 * Downloads and decodes an image from a URL, returning null on any thrown exception, including a
 * malformed URL.
 */
package com.dalrorel.ty.viewmodel

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.URL

internal fun loadBitmapFromUrl(url: String): Bitmap? =
    runCatching {
        URL(url).openStream().use { stream -> BitmapFactory.decodeStream(stream) }
    }.getOrNull()
