/*
 * Turns a picked or remote video into an H.264/AAC MP4 in the app cache that stays under a fixed
 * byte limit, and reports a video's displayed size, duration, byte size and extension.
 * compressVideo reads metadata with readVideoInfo, gets a frame size from resolveTargetSize and a
 * video bitrate from calculateOptimalBitrate, then runs a Media3 Transformer on the main thread
 * inside a suspended coroutine with a timeout. The finished file is checked against MAX_FILE_SIZE.
 * If transcoding throws, a small MP4 that already fits the frame bounds is copied unchanged by
 * copySourceToMp4Cache. After the output file is named, each failure path deletes it and returns a
 * result with isSuccess false and a message.
 */
package com.dalrorel.ty.utils

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import java.io.File
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Holds no mutable state; each call works on its own output File and its own Transformer.
 */
object VideoCompressor {
    private const val TAG = "VideoCompressor"
    private const val DEBUG_TAG = "GB_VIDEO_COMPRESS"

    /**
     * 20 MiB, or 20,971,520 bytes; serves as the bitrate budget, the ceiling for transcoded output
     * and the ceiling for passthrough copies.
     */
    private const val MAX_FILE_SIZE = 20 * 1024 * 1024

    data class VideoCompressionResult(
        val outputUri: Uri? = null,
        val fileSize: Long = 0,
        val isSuccess: Boolean = false,
        val errorMessage: String? = null
    )

    /**
     * Public copy of the private VideoInfo, filled field for field by toPublicInfo; width and
     * height are already swapped for 90 or 270 degree rotation, and missing numbers are 0.
     */
    data class VideoAssetInfo(
        val width: Int,
        val height: Int,
        val durationMs: Long,
        val fileSize: Long,
        val extension: String
    )

    /**
     * Runs on Dispatchers.IO and reports transcoding failures through isSuccess instead of
     * throwing them; after success the returned file stays in cacheDir, and nothing here deletes
     * it.
     */
    suspend fun compressVideo(
        context: Context,
        sourceUri: Uri
    ): VideoCompressionResult = withContext(Dispatchers.IO) {
        val sourceInfo = readVideoInfo(context, sourceUri) ?: run {
            return@withContext VideoCompressionResult(
                outputUri = null,
                fileSize = 0,
                isSuccess = false,
                errorMessage = "无法获取视频信息"
            )
        }

        Log.d(
            DEBUG_TAG,
            "compress:start uri=$sourceUri original=${sourceInfo.width}x${sourceInfo.height} durationMs=${sourceInfo.durationMs} size=${sourceInfo.fileSize} ext=${sourceInfo.extension}"
        )

        /**
         * The millisecond timestamp gives each call a fresh file name for the Transformer to
         * write.
         */
        val outputFile = File(context.cacheDir, "dalrorel_video_${System.currentTimeMillis()}.mp4")
        val (targetWidth, targetHeight) = resolveTargetSize(sourceInfo)
        /**
         * Example: for a 60 s clip the budget is 20,971,520 bytes less 10% and less 960,000 bytes
         * of audio, which comes to about 2.39 Mbps of video.
         */
        val videoBitRate = calculateOptimalBitrate(
            durationMs = sourceInfo.durationMs,
            targetFileSize = MAX_FILE_SIZE.toLong(),
            audioBitrate = 128_000,
            overhead = 0.10
        )

        Log.d(TAG, "压缩参数: source=${sourceInfo.width}x${sourceInfo.height}, target=${targetWidth}x${targetHeight}, bitrate=${videoBitRate / 1000}kbps, durationMs=${sourceInfo.durationMs}")
        Log.d(
            DEBUG_TAG,
            "compress:plan uri=$sourceUri target=${targetWidth}x$targetHeight bitrate=$videoBitRate maxBytes=$MAX_FILE_SIZE output=${outputFile.absolutePath}"
        )

        try {
            // After 15 minutes withTimeoutOrNull cancels the inner coroutine, which fires
            // invokeOnCancellation and so transformer.cancel, and then yields null instead of
            // throwing.
            val compressedUri = withTimeoutOrNull(15 * 60 * 1000L) {
                // The transformer has to be created and started on a thread with a looper
                withContext(Dispatchers.Main) {
                    // Bridges the listener to a suspend result: onCompleted resumes with the
                    // output Uri, and onError resumes with the ExportException, which is thrown
                    // here and lands in the catch below.
                    suspendCancellableCoroutine<Uri> { continuation ->
                        val encoderSettings = VideoEncoderSettings.Builder()
                            .setBitrate(videoBitRate)
                            .build()

                        // With fallback on, the factory can choose supported encoder settings when
                        // the device rejects the requested ones, so the export does not fail for
                        // that reason.
                        val encoderFactory = DefaultEncoderFactory.Builder(context)
                            .setRequestedVideoEncoderSettings(encoderSettings)
                            .setEnableFallback(true)
                            .build()

                        val transformer = Transformer.Builder(context)
                            .setVideoMimeType(MimeTypes.VIDEO_H264)
                            .setAudioMimeType(MimeTypes.AUDIO_AAC)
                            .setEncoderFactory(encoderFactory)
                            .build()
                        // The first list holds the audio processors, here none; the only video
                        // effect scales each frame to fit inside targetWidth by targetHeight and
                        // keeps the aspect ratio.
                        val videoEffects = Effects(
                            emptyList(),
                            listOf(
                                Presentation.createForWidthAndHeight(
                                    targetWidth,
                                    targetHeight,
                                    Presentation.LAYOUT_SCALE_TO_FIT
                                )
                            )
                        )

                        Log.d(
                            DEBUG_TAG,
                            "compress:transformer_thread current=${Thread.currentThread().name} hasLooper=${Looper.myLooper() != null}"
                        )

                        // Callbacks arrive on the looper the transformer was built on, which is
                        // the main thread here.
                        transformer.addListener(object : Transformer.Listener {
                            override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                                Log.d(
                                    DEBUG_TAG,
                                    "compress:transformer_completed uri=$sourceUri output=${outputFile.absolutePath}"
                                )
                                continuation.resumeWith(Result.success(outputFile.toUri()))
                            }

                            override fun onError(composition: Composition, exportResult: ExportResult, exception: ExportException) {
                                Log.e(
                                    DEBUG_TAG,
                                    "compress:transformer_error uri=$sourceUri output=${outputFile.absolutePath} msg=${exception.message}",
                                    exception
                                )
                                continuation.resumeWith(Result.failure(exception))
                            }
                        })

                        // Registered before start, so a cancellation that arrives
                        // while the job runs always reaches transformer.cancel.
                        continuation.invokeOnCancellation {
                            Log.w(DEBUG_TAG, "compress:cancelled uri=$sourceUri output=${outputFile.absolutePath}")
                            // The transformer was built on the main thread and must be cancelled there
                            Handler(Looper.getMainLooper()).post { transformer.cancel() }
                        }

                        Log.d(DEBUG_TAG, "compress:start_transformation uri=$sourceUri output=${outputFile.absolutePath}")
                        // Starts the export asynchronously; the coroutine stays suspended until
                        // one of the listener callbacks resumes it.
                        transformer.start(
                            EditedMediaItem.Builder(MediaItem.fromUri(sourceUri)).setEffects(videoEffects).build(),
                            outputFile.absolutePath
                        )
                    }
                }
            }

            // Null only when the timeout expired; the partial output is deleted so no stray file
            // stays in cache.
            if (compressedUri == null) {
                Log.e(TAG, "压缩超时: $sourceUri")
                Log.e(
                    DEBUG_TAG,
                    "compress:timeout uri=$sourceUri output=${outputFile.absolutePath}"
                )
                if (outputFile.exists()) {
                    outputFile.delete()
                }
                return@withContext VideoCompressionResult(
                    outputUri = null,
                    fileSize = 0,
                    isSuccess = false,
                    errorMessage = "压缩后视频仍超过20MB，请重新上传视频"
                )
            }

            // Size is read from the written file; the metadata read that follows only feeds the
            // log line.
            val compressedSize = outputFile.length()
            val compressedInfo = readVideoInfo(context, compressedUri)
            val compressedWidth = compressedInfo?.width
            val compressedHeight = compressedInfo?.height
            val compressedDurationMs = compressedInfo?.durationMs
            val compressedExtension = compressedInfo?.extension
            Log.d(
                DEBUG_TAG,
                "compress:output uri=$compressedUri size=$compressedSize info=${compressedWidth}x$compressedHeight durationMs=$compressedDurationMs ext=$compressedExtension"
            )

            // The bitrate floor of 500 kbps can push long clips past the limit, so oversized
            // output is rejected here instead of returned.
            if (compressedSize > MAX_FILE_SIZE) {
                Log.w(TAG, "压缩后文件仍然过大: ${compressedSize / 1024 / 1024}MB")
                Log.w(
                    DEBUG_TAG,
                    "compress:too_large uri=$compressedUri compressedSize=$compressedSize threshold=$MAX_FILE_SIZE"
                )
                if (outputFile.exists()) {
                    outputFile.delete()
                }
                return@withContext VideoCompressionResult(
                    outputUri = null,
                    fileSize = 0,
                    isSuccess = false,
                    errorMessage = "压缩后视频仍超过20MB，请重新上传视频"
                )
            }

            Log.d(
                DEBUG_TAG,
                "compress:success uri=$compressedUri compressedSize=$compressedSize"
            )
            VideoCompressionResult(
                outputUri = compressedUri,
                fileSize = compressedSize,
                isSuccess = true
            )
        } catch (error: Exception) {
            // Reached by the ExportException from onError, by errors while building or starting
            // the transformer, and by I/O errors in the checks above.
            Log.e(DEBUG_TAG, "compress:error uri=$sourceUri msg=${error.message}", error)
            // Small enough mp4 sources can be used as they are when transcoding fails
            if (isPassthroughEligible(sourceInfo)) {
                Log.w(
                    DEBUG_TAG,
                    "compress:passthrough_fallback uri=$sourceUri reason=${error.message} size=${sourceInfo.fileSize} original=${sourceInfo.width}x${sourceInfo.height} ext=${sourceInfo.extension}"
                )
                // Null means the copy failed or was too big, and control falls through to the
                // generic failure below.
                val passthroughResult = copySourceToMp4Cache(context, sourceUri, outputFile)
                if (passthroughResult != null) {
                    return@withContext passthroughResult
                }
            }
            // A failed passthrough already deleted its own copy, so this mainly removes leftovers
            // from the transcode attempt.
            if (outputFile.exists()) {
                outputFile.delete()
            }
            VideoCompressionResult(
                outputUri = null,
                fileSize = 0,
                isSuccess = false,
                errorMessage = "视频压缩失败，请重新上传视频"
            )
        }
    }

    /**
     * Null when readVideoInfo fails; runs on IO because reading metadata can open streams or
     * network connections.
     */
    suspend fun getVideoAssetInfo(
        context: Context,
        sourceUri: Uri
    ): VideoAssetInfo? = withContext(Dispatchers.IO) {
        readVideoInfo(context, sourceUri)?.toPublicInfo()
    }

    /**
     * Dimensions are as displayed; any numeric field whose metadata key is missing or not a number
     * is 0, and extension is empty when unknown.
     */
    private data class VideoInfo(
        val width: Int,
        val height: Int,
        val durationMs: Long,
        val fileSize: Long,
        val extension: String
    )

    private fun readVideoInfo(context: Context, sourceUri: Uri): VideoInfo? {
        val retriever = MediaMetadataRetriever()
        return try {
            // http and https sources are opened by URL string with no extra headers; every other
            // scheme goes through the ContentResolver-based overload.
            when (sourceUri.scheme?.lowercase()) {
                "http", "https" -> retriever.setDataSource(sourceUri.toString(), HashMap())
                else -> retriever.setDataSource(context, sourceUri)
            }

            val rawWidth = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
            )?.toIntOrNull() ?: 0
            val rawHeight = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
            )?.toIntOrNull() ?: 0
            val durationMs = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_DURATION
            )?.toLongOrNull() ?: 0L
            val rotation = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION
            )?.toIntOrNull() ?: 0

            // Report the dimensions as displayed, taking the rotation into account
            val shouldSwapDimensions = rotation == 90 || rotation == 270
            // Example: a clip stored as 1920x1080 with rotation 90 reports 1080x1920, so
            // resolveTargetSize and isPassthroughEligible treat it as portrait.
            val width = if (shouldSwapDimensions) rawHeight else rawWidth
            val height = if (shouldSwapDimensions) rawWidth else rawHeight

            // Size and extension come from separate queries that fall back to 0 and "" instead of
            // failing the whole read.
            VideoInfo(
                width = width,
                height = height,
                durationMs = durationMs,
                fileSize = queryFileSize(context, sourceUri),
                extension = queryExtension(context, sourceUri)
            )
        } catch (error: Exception) {
            // Any exception from setDataSource or extraction becomes null, so callers see one
            // failure value.
            Log.e(TAG, "获取视频信息失败", error)
            Log.e(
                DEBUG_TAG,
                "compress:read_info_failed uri=$sourceUri msg=${error.message}",
                error
            )
            null
        } finally {
            // Errors from release are swallowed so they cannot replace the result or the original
            // exception.
            try {
                retriever.release()
            } catch (_: Exception) {
            }
        }
    }

    private fun VideoInfo.toPublicInfo(): VideoAssetInfo {
        return VideoAssetInfo(
            width = width,
            height = height,
            durationMs = durationMs,
            fileSize = fileSize,
            extension = extension
        )
    }

    /**
     * Portrait frames (height >= width, squares included) fit into 720 wide by 1280 high, and
     * landscape frames into 1280 by 720; scale never goes above 1, so small videos keep their
     * size. Example: 1080x1920 gives min(720/1080, 1280/1920) = 0.667 and so 720x1280, and
     * 1000x1000 gives min(0.72, 1.28) and so 720x720.
     */
    private fun resolveTargetSize(info: VideoInfo): Pair<Int, Int> {
        val (targetLongSide, targetShortSide) = if (info.height >= info.width) {
            720.0 to 1280.0
        } else {
            1280.0 to 720.0
        }

        // Zero dimensions from missing metadata become 1 so the divisions stay finite; scale is
        // then 1 and the result is the minimum of 2x2.
        val sourceWidth = info.width.coerceAtLeast(1)
        val sourceHeight = info.height.coerceAtLeast(1)
        val scale = min(1.0, min(targetLongSide / sourceWidth, targetShortSide / sourceHeight))

        // toInt truncates, and the encoder needs positive even sizes, hence the floor of 2 and
        // makeEven.
        val width = (sourceWidth * scale).toInt().coerceAtLeast(2)
        val height = (sourceHeight * scale).toInt().coerceAtLeast(2)
        return makeEven(width) to makeEven(height)
    }

    /**
     * Rounds odd values down, so 1279 becomes 1278, and lifts anything below 2 up to 2.
     */
    private fun makeEven(value: Int): Int {
        val positive = value.coerceAtLeast(2)
        return if (positive % 2 == 0) positive else positive - 1
    }

    /**
     * Eligible only when the size is known and strictly below the limit (a failed size query gives
     * 0, which fails), the extension is mp4 in any case, and the displayed frame already fits the
     * same 720x1280 or 1280x720 box that resolveTargetSize uses.
     */
    private fun isPassthroughEligible(info: VideoInfo): Boolean {
        val fitsTiktok = if (info.height >= info.width) {
            info.width <= 720 && info.height <= 1280
        } else {
            info.width <= 1280 && info.height <= 720
        }

        return info.fileSize in 1 until MAX_FILE_SIZE &&
            info.extension.equals("mp4", ignoreCase = true) &&
            fitsTiktok
    }

    /**
     * Copies the source bytes unchanged into outputFile. Returns null if the stream cannot be
     * opened, if the copy exceeds MAX_FILE_SIZE or if an I/O error occurs, and deletes the file in
     * the last two cases.
     */
    private fun copySourceToMp4Cache(
        context: Context,
        sourceUri: Uri,
        outputFile: File
    ): VideoCompressionResult? {
        return try {
            context.contentResolver.openInputStream(sourceUri)?.use { input ->
                outputFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            } ?: return null

            // Eligibility used the size reported by the provider; this checks the bytes actually
            // written.
            val outputFileSize = outputFile.length()
            if (outputFileSize > MAX_FILE_SIZE) {
                Log.w(
                    DEBUG_TAG,
                    "compress:passthrough_too_large uri=$sourceUri copiedSize=$outputFileSize threshold=$MAX_FILE_SIZE"
                )
                outputFile.delete()
                return null
            }

            val outputUri = outputFile.toUri()
            Log.d(
                DEBUG_TAG,
                "compress:passthrough_success uri=$sourceUri output=$outputUri copiedSize=$outputFileSize"
            )
            VideoCompressionResult(
                outputUri = outputUri,
                fileSize = outputFileSize,
                isSuccess = true
            )
        } catch (error: Exception) {
            Log.e(
                DEBUG_TAG,
                "compress:passthrough_failed uri=$sourceUri msg=${error.message}",
                error
            )
            if (outputFile.exists()) {
                outputFile.delete()
            }
            null
        }
    }

    // Video bitrate that fits the target size after the container overhead and the audio track
    private fun calculateOptimalBitrate(
        durationMs: Long,
        targetFileSize: Long,
        audioBitrate: Int,
        overhead: Double
    ): Int {
        // Durations under one second, including 0 from missing metadata, count as one second so
        // the division stays finite.
        val durationSeconds = (durationMs / 1000.0).coerceAtLeast(1.0)
        // Bytes left after 10% overhead and the audio track, times 8 to give bits. For 60 s:
        // 20,971,520 × 0.9 = 18,874,368, minus 128,000 × 60 / 8 = 960,000, leaves 17,914,368
        // bytes, or 143,314,944 bits, which is about 2,388,582 bps.
        val availableBits = (targetFileSize * (1 - overhead) - audioBitrate * durationSeconds / 8.0) * 8.0
        // Clamped to 0.5 to 18 Mbps: a 5 s clip computes about 30 Mbps and gets 18 Mbps, and a 600
        // s clip computes about 124 kbps and is raised to 500 kbps.
        return (availableBits / durationSeconds)
            .toInt()
            .coerceIn(500_000, 18_000_000)
    }

    /**
     * file Uris take the length from disk, which is 0 for a missing file; other Uris ask the
     * ContentResolver for OpenableColumns.SIZE. A missing column, an empty or null cursor, or an
     * exception gives 0.
     */
    private fun queryFileSize(context: Context, uri: Uri): Long {
        return try {
            if (uri.scheme == "file") {
                File(uri.path.orEmpty()).length()
            } else {
                context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (sizeIndex >= 0 && cursor.moveToFirst()) {
                        cursor.getLong(sizeIndex)
                    } else {
                        0L
                    }
                } ?: 0L
            }
        } catch (_: Exception) {
            Log.w(DEBUG_TAG, "compress:file_size_unknown uri=$uri")
            0L
        }
    }

    /**
     * Prefers the text after the last dot of the provider's display name. A name with no dot, or a
     * blank suffix, falls back to the extension mapped from the MIME type, and unknown or failing
     * lookups give an empty string; the result has no leading dot.
     */
    private fun queryExtension(context: Context, uri: Uri): String {
        return try {
            if (uri.scheme == "file") {
                File(uri.path.orEmpty()).extension
            } else {
                val displayName = context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (nameIndex >= 0 && cursor.moveToFirst()) {
                        cursor.getString(nameIndex)
                    } else {
                        null
                    }
                }
                displayName
                    ?.substringAfterLast('.', "")
                    ?.takeIf { it.isNotBlank() }
                    ?: run {
                        val mimeType = context.contentResolver.getType(uri)
                        MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType).orEmpty()
                    }
            }
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Returns true only when the stream opened and the whole copy finished; failures are logged
     * and give false.
     */
    private fun copyToFile(context: Context, sourceUri: Uri, outputFile: File): Boolean {
        return try {
            context.contentResolver.openInputStream(sourceUri)?.use { input ->
                outputFile.outputStream().use { output ->
                    input.copyTo(output)
                }
                true
            } ?: false
        } catch (error: Exception) {
            Log.e(TAG, "复制视频失败", error)
            false
        }
    }

    private fun File.toUri(): Uri = Uri.fromFile(this)
}
