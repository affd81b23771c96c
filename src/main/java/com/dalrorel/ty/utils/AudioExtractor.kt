/*
 * Cuts the sound between a start time and a duration out of a media Uri and saves it as a WAV file
 * in the app cache. trimAudioToWav runs on the IO dispatcher: MediaExtractor feeds compressed
 * samples of the first audio track to a MediaCodec decoder, decoded bytes that fall inside the
 * time window are gathered in memory, and writeWav puts a 44-byte header in front of them. A file
 * with no audio track, a window that yields no decoded bytes, or any exception gives null, and the
 * codec and extractor are released on every path.
 */
package com.dalrorel.ty.utils

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decodes a stretch of an audio or video file's sound track to 16-bit PCM and writes it as WAV.
 */
object AudioExtractor {
    private const val TAG = "AudioExtractor"
    /**
     * Wait used for each input and output dequeue (10 ms), so the loop keeps turning while the
     * codec has no free buffer or no output ready.
     */
    private const val TIMEOUT_US = 10_000L

    suspend fun trimAudioToWav(
        context: Context,
        uri: Uri,
        startSeconds: Double,
        durationSeconds: Double
    ): File? = withContext(Dispatchers.IO) {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        // The timestamp in the name keeps calls from overwriting each other's output; the file is
        // only written after decoding succeeds, and it is deleted on error.
        val outFile = File(context.cacheDir, "trimmed_audio_${System.currentTimeMillis()}.wav")
        try {
            extractor.setDataSource(context, uri, null)
            // Picks the first track whose MIME starts with "audio/", so a video file's picture
            // track is skipped; with none, the function returns null and the finally block still
            // releases the extractor.
            val trackIndex = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: return@withContext null
            extractor.selectTrack(trackIndex)
            val format = extractor.getTrackFormat(trackIndex)
            // These are vars because the decoder may report a different rate or channel count
            // through INFO_OUTPUT_FORMAT_CHANGED, and the WAV header must describe the decoded
            // data.
            var sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            val startUs = (startSeconds * 1_000_000).toLong()
            // Example: start 1.5 s with duration 2 s gives startUs 1,500,000 and endUs 3,500,000.
            val endUs = startUs + (durationSeconds * 1_000_000).toLong()
            // Seeking to the previous sync sample lands at or before startUs, so decoding can
            // begin from a frame the decoder can handle; the early output is filtered out below.
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)

            val decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            codec = decoder
            decoder.configure(format, null, null, 0)
            decoder.start()
            val pcm = ByteArrayOutputStream()
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            var outputDone = false
            while (!outputDone) {
                if (!inputDone) {
                    val inIndex = decoder.dequeueInputBuffer(TIMEOUT_US)
                    if (inIndex >= 0) {
                        val size = extractor.readSampleData(decoder.getInputBuffer(inIndex)!!, 0)
                        // Input ends either when the file has no more samples (size < 0) or when
                        // the next sample is past endUs; the end-of-stream flag then lets the
                        // decoder drain and mark its last output buffer.
                        if (size < 0 || extractor.sampleTime > endUs) {
                            decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            decoder.queueInputBuffer(inIndex, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val outIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_US)
                // A format change carries no buffer to release; only indices >= 0 are real output
                // buffers.
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    sampleRate = decoder.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    channels = decoder.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                } else if (outIndex >= 0) {
                    // Decoded buffers before the start (from the sync frame the seek landed on)
                    // and after the end are dropped.
                    if (info.size > 0 && info.presentationTimeUs in startUs until endUs) {
                        val buffer = decoder.getOutputBuffer(outIndex)!!
                        val chunk = ByteArray(info.size)
                        // Reading starts at info.offset and takes exactly info.size bytes into the
                        // chunk.
                        buffer.position(info.offset)
                        buffer.get(chunk)
                        pcm.write(chunk)
                    }
                    decoder.releaseOutputBuffer(outIndex, false)
                    // The loop ends only once the decoder passes on the end-of-stream flag queued
                    // on the input side.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outputDone = true
                }
            }
            val data = pcm.toByteArray()
            // Returning here leaves outFile unwritten, so no empty WAV is created.
            if (data.isEmpty()) return@withContext null
            writeWav(outFile, data, sampleRate, channels)
            outFile
        } catch (e: Exception) {
            Log.e(TAG, "trim failed: ${e.message}", e)
            // Removes a partly written file so a failed call leaves nothing in the cache.
            outFile.delete()
            null
        } finally {
            // Each call is wrapped because stop can throw when the codec was never started; a
            // failure there must not skip release.
            runCatching { codec?.stop() }
            runCatching { codec?.release() }
            extractor.release()
        }
    }

    /**
     * Writes a canonical 44-byte RIFF/WAVE header for uncompressed PCM (format 1, 16 bits per
     * sample) followed by the raw samples, all little-endian.
     */
    private fun writeWav(file: File, pcm: ByteArray, sampleRate: Int, channels: Int) {
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            // The RIFF chunk size is the file length minus the 8 bytes of "RIFF" and this field:
            // 36 header bytes after it plus the data.
            put("RIFF".toByteArray()); putInt(36 + pcm.size); put("WAVE".toByteArray())
            put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(channels.toShort())
            // Byte rate and block align assume 2 bytes per sample: for 44,100 Hz stereo, byte rate
            // is 44,100 × 2 × 2 = 176,400 and block align is 4.
            putInt(sampleRate); putInt(sampleRate * channels * 2); putShort((channels * 2).toShort()); putShort(16)
            put("data".toByteArray()); putInt(pcm.size)
        }
        file.outputStream().use {
            it.write(header.array())
            it.write(pcm)
        }
    }
}
