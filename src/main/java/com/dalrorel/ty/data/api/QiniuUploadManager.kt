/*
 * Uploads the content behind a Uri to Qiniu cloud storage and builds full CDN URLs from the
 * returned keys. uploadUri runs on the IO dispatcher and works in this order: it resolves a name
 * and extension, copies the content into a cache temp file and, for avatars, may re-encode it as a
 * smaller JPEG. It then fetches an upload token, which also refreshes the shared CDN domain, posts
 * a multipart form and returns the key from the JSON reply. The cdnDomain field is mutable state
 * read by getFullFileURL, so URLs built before any token fetch use the default domain. Once the
 * token request is reached, temp files are deleted whether the upload succeeds or fails.
 */
package com.dalrorel.ty.data.api

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import android.webkit.MimeTypeMap
import com.dalrorel.ty.DalrorelApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlin.math.roundToInt
import kotlin.random.Random

/**
 * 七牛云上传管理器
 */
object QiniuUploadManager {
    /**
     * Read again on each access from a JVM system property, falling back to the built-in host when
     * the property is unset.
     */
    private val UPLOAD_URL: String
        get() = System.getProperty("dalrorel.upload.url", "https://upload-z2.qiniup.com")
    private const val DEFAULT_CDN_DOMAIN = "https://pub.sampleapp.example/"

    /**
     * CDN 域名（可从服务器动态更新）
     */
    private var cdnDomain: String = DEFAULT_CDN_DOMAIN

    /**
     * 获取完整的文件 URL
     * @param fileKey 文件的 key
     * @return 完整的 URL
     */
    fun getFullFileURL(fileKey: String): String {
        // Values already starting with "http" are treated as complete URLs and returned unchanged.
        if (fileKey.startsWith("http")) return fileKey
        val domain = if (cdnDomain.endsWith("/")) cdnDomain else "$cdnDomain/"
        return "$domain$fileKey"
    }

    /**
     * 更新 CDN 域名（从服务器加载后调用）
     * @param domain CDN 域名
     */
    fun updateCdnDomain(domain: String) {
        // Blank input keeps the current domain.
        if (domain.isNotBlank()) {
            cdnDomain = if (domain.startsWith("http")) domain else "https://$domain"
            Log.d("QiniuUpload", "CDN域名已更新: $cdnDomain")
        }
    }

    /**
     * 将 uri 指向的文件上传到七牛云，返回上传后的文件 key
     */
    suspend fun uploadUri(context: Context, uri: Uri, mediaType: String = "chat"): String {
        return withContext(Dispatchers.IO) {
            val resolver = context.contentResolver
            val displayName = queryDisplayName(resolver, uri)
            val mimeType = resolver.getType(uri)
            val extension = resolveExtension(displayName, mimeType)
            // Declared as var because avatar re-encoding renames the upload to a .jpg name, which
            // also sets the extension used in the key.
            var fileName = buildFileName(displayName, extension)
            val sourceFile = copyToTempFile(context, resolver, uri, fileName)
            val uploadFile = if (mediaType == "avatar") {
                // The result is the same File when bounds or pixels cannot be decoded, so the
                // rename happens only when a new JPEG was written.
                compressAvatarIfNeeded(context, sourceFile).also { compressed ->
                    if (compressed != sourceFile) {
                        fileName = "avatar_${System.currentTimeMillis()}.jpg"
                    }
                }
            } else {
                sourceFile
            }

            // The finally block below runs on token failure, HTTP failure and a malformed response
            // alike.
            try {
                val tokenResponse = DalrorelApplication.apiService.getQiniuToken()
                if (!tokenResponse.isSuccess || tokenResponse.data == null) {
                    val message = tokenResponse.message
                    throw IllegalStateException(if (message.isNullOrBlank()) "获取上传凭证失败" else message)
                }

                // The null check above ensures data is present here.
                val token = tokenResponse.data!!.token
                // Each upload refreshes cdnDomain from the token response, which changes later
                // getFullFileURL results.
                updateCdnDomain(tokenResponse.data!!.domain)
                // The folder combines a fixed prefix with mediaType, e.g. "chat" gives
                // "sampleapp/chat/yyyy/MM/dd/…".
                val fileKey = generateFileKey("sampleapp/$mediaType", fileName)

                val requestBody = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("token", token)
                    .addFormDataPart("key", fileKey)
                    .addFormDataPart(
                        "file",
                        fileName,
                        uploadFile.asRequestBody("application/octet-stream".toMediaTypeOrNull())
                    )
                    .build()

                val request = Request.Builder()
                    .url(UPLOAD_URL)
                    .post(requestBody)
                    .build()

                // execute blocks the thread, which is why the work runs inside
                // withContext(Dispatchers.IO); use closes the response.
                client.newCall(request).execute().use { response ->
                    val bodyText = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        throw IllegalStateException("七牛云上传失败: $bodyText")
                    }
                    // A body that is not JSON makes JSONObject throw, and that exception reaches
                    // the caller.
                    val json = JSONObject(bodyText)
                    val key = json.optString("key")
                    if (key.isBlank()) {
                        throw IllegalStateException("七牛云响应格式错误")
                    }
                    // The key echoed by the server is returned, not the locally generated fileKey.
                    key
                }
            } finally {
                // A separate compressed file exists only for avatars that were re-encoded.
                if (uploadFile != sourceFile) {
                    uploadFile.delete()
                }
                sourceFile.delete()
            }
        }
    }

    /**
     * One shared client with five-minute limits; callTimeout bounds the whole call, including
     * writing a large body.
     */
    private val client = OkHttpClient.Builder()
        .callTimeout(5, TimeUnit.MINUTES)
        .readTimeout(5, TimeUnit.MINUTES)
        .writeTimeout(5, TimeUnit.MINUTES)
        .build()

    /**
     * Returns null when the provider gives no cursor, has no DISPLAY_NAME column or returns no
     * rows.
     */
    private fun queryDisplayName(resolver: ContentResolver, uri: Uri): String? {
        return resolver.query(uri, null, null, null, null)?.use { cursor ->
            val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (index >= 0 && cursor.moveToFirst()) {
                cursor.getString(index)
            } else {
                null
            }
        }
    }

    /**
     * For example, "Photo.PNG" gives "png"; no name plus an unmappable "video/…" MIME type gives
     * "mp4"; nothing usable gives "jpg".
     */
    private fun resolveExtension(displayName: String?, mimeType: String?): String {
        // 1) 优先用文件名后缀
        val fromName = displayName?.takeIf { it.isNotBlank() && it.contains(".") }
            ?.substringAfterLast('.')
            ?.lowercase(Locale.getDefault())
            .orEmpty()

        if (fromName.isNotBlank()) return fromName

        // 2) 其次按 MIME 类型映射
        val fromMime = mimeType?.takeIf { it.isNotBlank() }
            ?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }

        if (!fromMime.isNullOrBlank()) return fromMime

        // 3) MIME 为视频但无法映射时，默认 mp4
        if (mimeType?.startsWith("video") == true) return "mp4"

        // 4) 最后兜底图片
        return "jpg"
    }

    /**
     * A name without a dot gets the resolved extension, so "IMG_1" with "jpg" becomes "IMG_1.jpg".
     */
    private fun buildFileName(displayName: String?, extension: String): String {
        if (displayName.isNullOrBlank()) {
            return "upload_${System.currentTimeMillis()}.$extension"
        }
        // 如果显示名已带扩展名，直接使用；否则补上我们解析到的扩展名
        return if (displayName.contains(".")) {
            displayName
        } else {
            "$displayName.$extension"
        }
    }

    /**
     * The three read methods are tried in order: openInputStream, openFileDescriptor, then
     * openTypedAssetFileDescriptor, each only if the earlier ones failed. Failures of the first
     * two are logged and swallowed; only the last throws, after deleting the temp file.
     */
    private fun copyToTempFile(
        context: Context,
        resolver: ContentResolver,
        uri: Uri,
        fileName: String
    ): File {
        // The timestamp prefix keeps repeat uploads of the same name apart in cacheDir.
        val tempFile = File(context.cacheDir, "qiniu_${System.currentTimeMillis()}_$fileName")
        var success = false

        try {
            val inputStream = resolver.openInputStream(uri)
            if (inputStream == null) {
                Log.w("QiniuUpload", "openInputStream returned null uri=$uri")
            } else {
                inputStream.use {
                    writeToTemp(tempFile, it)
                    success = true
                }
            }
        } catch (e: Exception) {
            Log.w("QiniuUpload", "openInputStream failed uri=$uri msg=${e.message}")
        }

        if (!success) {
            try {
                resolver.openFileDescriptor(uri, "r")?.use { pfd ->
                    pfd.fileDescriptor.let { fd ->
                        FileInputStream(fd).use {
                            writeToTemp(tempFile, it)
                        }
                    }
                } ?: throw IllegalStateException("openFileDescriptor returned null")
                success = true
                Log.d("QiniuUpload", "openFileDescriptor fallback success uri=$uri")
            } catch (e: Exception) {
                Log.w("QiniuUpload", "openFileDescriptor fallback failed uri=$uri msg=${e.message}")
            }
        }

        // 3) 再尝试 typed fd，自动推断 mime
        if (!success) {
            val fallbackType = resolver.getType(uri)?.takeIf { it.isNotBlank() } ?: "*/*"
            try {
                resolver.openTypedAssetFileDescriptor(uri, fallbackType, null)?.use { afd ->
                    afd.fileDescriptor.let { fd ->
                        FileInputStream(fd).use {
                            writeToTemp(tempFile, it)
                        }
                    }
                } ?: throw IllegalStateException("openTypedAssetFileDescriptor returned null")
                success = true
                Log.d("QiniuUpload", "fallback read success uri=$uri mime=$fallbackType")
            } catch (e2: Exception) {
                tempFile.delete()
                throw IllegalStateException("无法读取媒体文件: ${e2.message}", e2)
            }
        }

        return tempFile
    }

    /**
     * FileOutputStream truncates the file, so a later attempt overwrites partial data left by a
     * failed earlier one.
     */
    private fun writeToTemp(tempFile: File, inputStream: InputStream) {
        FileOutputStream(tempFile).use { outputStream ->
            inputStream.copyTo(outputStream)
        }
    }

    private fun compressAvatarIfNeeded(context: Context, sourceFile: File): File {
        // A bounds-only decode reads the dimensions without allocating pixels; files that are not
        // images yield non-positive sizes and are uploaded unchanged.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(sourceFile.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return sourceFile

        val maxSide = 1024
        // Sampling first shrinks by a power of two during decode; exact scaling to 1024 follows.
        val sampleSize = calculateInSampleSize(bounds.outWidth, bounds.outHeight, maxSide)
        val decodeOptions = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        val decoded = BitmapFactory.decodeFile(sourceFile.absolutePath, decodeOptions) ?: return sourceFile

        val scaled = if (decoded.width <= maxSide && decoded.height <= maxSide) {
            decoded
        } else {
            // The longer side is scaled to exactly 1024, e.g. 1500x1000 becomes 1024x683.
            val scale = (maxSide.toFloat() / maxOf(decoded.width, decoded.height).toFloat())
            val width = (decoded.width * scale).roundToInt().coerceAtLeast(1)
            val height = (decoded.height * scale).roundToInt().coerceAtLeast(1)
            Bitmap.createScaledBitmap(decoded, width, height, true)
        }

        val output = File(context.cacheDir, "avatar_${System.currentTimeMillis()}.jpg")
        FileOutputStream(output).use { stream ->
            scaled.compress(Bitmap.CompressFormat.JPEG, 85, stream)
        }
        // Both bitmaps are recycled after the JPEG is written; decoded needs its own recycle only
        // when scaling produced a distinct object.
        if (scaled != decoded) {
            decoded.recycle()
        }
        scaled.recycle()
        return output
    }

    /**
     * Doubles while both halves divided by the sample stay at least maxSide, e.g. 4000x3000 has
     * halves 2000 and 1500, so 1 becomes 2 and then 1000 < 1024 stops it; decoding at 2000x1500 is
     * then scaled to 1024x768.
     */
    private fun calculateInSampleSize(width: Int, height: Int, maxSide: Int): Int {
        var inSampleSize = 1
        var halfWidth = width / 2
        var halfHeight = height / 2
        while (halfWidth / inSampleSize >= maxSide && halfHeight / inSampleSize >= maxSide) {
            inSampleSize *= 2
        }
        return inSampleSize.coerceAtLeast(1)
    }

    /**
     * Produces path/yyyy/MM/dd/random.ext, where random is four hex digits from 0..65535, the
     * epoch seconds in hex padded to eight, then a number from 10000 to 99999.
     */
    private fun generateFileKey(qiniuPath: String, fileName: String): String {
        val dateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
        val dateString = dateFormat.format(Date())
        val randomString = String.format(
            Locale.getDefault(),
            "%04x%08x%05d",
            Random.nextInt(0, 65536),
            (System.currentTimeMillis() / 1000).toInt(),
            Random.nextInt(10000, 100000)
        )
        // A fileName without a dot gets the extension "mp4".
        val ext = fileName.substringAfterLast('.', "mp4")
        return "$qiniuPath/$dateString/$randomString.$ext"
    }
}
