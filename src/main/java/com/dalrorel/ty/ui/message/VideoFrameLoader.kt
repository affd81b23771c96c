/*
 * Chooses the MediaMetadataRetriever data source from the form of the URL. Strings starting with
 * http use the network overload with empty headers. Content and file URIs go through the Context,
 * and anything else is passed as a raw path.
 */
package com.dalrorel.ty.ui.message

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 用 Android MediaMetadataRetriever 从视频开头取一帧作为缩略图，失败时返回 null。
private class VideoFrameLoader(
    private val videoUrl: String,
    private val context: Context
) {
    suspend fun loadFrame(): Bitmap? {
        return withContext(Dispatchers.IO) {
            try {
                val retriever = MediaMetadataRetriever()
                try {
                    // This prefix check also matches https URLs.
                    if (videoUrl.startsWith("http")) {
                        retriever.setDataSource(videoUrl, hashMapOf<String, String>())
                    } else {
                        val uri = Uri.parse(videoUrl)
                        // Content and file URIs need the Context overload so the content resolver
                        // can open them.
                        if (uri.scheme == "content" || uri.scheme == "file") {
                            retriever.setDataSource(context, uri)
                        } else {
                            retriever.setDataSource(videoUrl)
                        }
                    }
                    // Time 0 with OPTION_CLOSEST_SYNC returns the sync frame nearest the start, or
                    // null if none decodes.
                    retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                } finally {
                    // Runs in finally, so the retriever is freed even when setting the source or
                    // decoding throws.
                    retriever.release()
                }
            } catch (e: Exception) {
                // Any exception, such as an unreachable URL, yields null instead of propagating.
                null
            }
        }
    }
}
