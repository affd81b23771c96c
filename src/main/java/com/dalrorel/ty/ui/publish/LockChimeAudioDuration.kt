/*
 * Reads an audio file's duration in milliseconds off the main thread through
 * MediaMetadataRetriever, and treats every failure as zero.
 */
package com.dalrorel.ty.ui.publish

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 读取锁屏音效音频时长（毫秒），读取失败时返回 0。
 */
internal suspend fun lockChimeAudioDuration(context: Context, audioUri: Uri): Long =
    withContext(Dispatchers.IO) {
        runCatching {
            val retriever = MediaMetadataRetriever()
            retriever.setDataSource(context, audioUri)
            // A missing or non-numeric duration entry also yields 0; for example "4200" gives
            // 4200, but "abc" gives 0.
            val duration = retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L
            retriever.release()
            duration
        }.getOrDefault(0L)
    }
