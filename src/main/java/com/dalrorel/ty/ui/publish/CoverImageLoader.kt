/*
 * Loads a bitmap from a Uri inside a coroutine and, when that succeeds, makes it both the custom
 * cover and the current cover in shared Compose state.
 */
package com.dalrorel.ty.ui.publish

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class CoverImageLoader(
    private val context: Context,
    private val uri: Uri,
    private val customCoverBitmap: MutableState<Bitmap?>,
    private val coverBitmap: MutableState<Bitmap?>,
    private val isUsingCustomCover: MutableState<Boolean>,
    private val uploadedCoverUrl: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val bitmap = loadBitmapFromUri(context, uri)
        // A null bitmap leaves all four states untouched; on success the earlier uploaded URL is
        // cleared, since it does not belong to the new image.
        bitmap?.let {
            customCoverBitmap.value = it
            coverBitmap.value = it
            isUsingCustomCover.value = true
            uploadedCoverUrl.value = null
        }
    }
}
