/*
 * Turns a post's stored image paths into full URLs, saves a downloaded video or an in-memory
 * bitmap into the shared gallery, and launches WeChat. Both URL resolvers pass raw paths through
 * normalizeImageUrl. Both gallery savers run on the IO dispatcher and split the same way. On API
 * 29+ they insert a pending MediaStore row, write through the resolver, then clear the pending
 * flag. On older versions they write a file under the public directory and ask the media scanner
 * to index it. Any exception makes them return null.
 */
package com.dalrorel.ty.share

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import com.dalrorel.ty.data.model.Post

import java.io.File
import java.io.FileOutputStream
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Prefix added to any image path that does not already begin with "http".
 */
private const val POST_IMAGE_BASE_URL = "https://images.sample-cdn.example/"

/**
 * Uses only the first image: if its src is blank, coverImage is used even when later images have a
 * src, and null comes back when both are blank.
 */
fun resolvePostCoverUrl(post: Post): String? {
    val fromImages = post.images?.firstOrNull()?.src?.takeIf { it.isNotBlank() }
    val raw = fromImages ?: post.coverImage.takeIf { it.isNotBlank() }
    return raw?.let { normalizeImageUrl(it) }
}

/**
 * Once images is non-empty, coverImage is ignored, so a post whose every image src is blank yields
 * an empty list rather than the cover.
 */
fun resolvePostImageUrls(post: Post): List<String> {
    val images = post.images.orEmpty()
    val rawList = when {
        images.isNotEmpty() -> images.mapNotNull { it.src.takeIf { src -> src.isNotBlank() } }
        post.coverImage.isNotBlank() -> listOf(post.coverImage)
        else -> emptyList()
    }
    return rawList.map { normalizeImageUrl(it) }
}

private fun normalizeImageUrl(src: String): String {
    // Because the check is a prefix match, both http and https URLs pass unchanged, while
    // "a/b.jpg" becomes the base URL followed by "a/b.jpg".
    return if (src.startsWith("http")) src else "$POST_IMAGE_BASE_URL$src"
}

/**
 * Downloads a remote video into the Movies/Dalrorel gallery folder
 * (MediaStore on API 29+, a public file plus media scan below).
 * Returns the saved video's Uri, or null on failure.
 */
suspend fun saveVideoToGallery(context: Context, url: String, displayName: String): Uri? {
    // The network read and the disk write both happen off the main thread, and any thrown
    // exception becomes a null result.
    return withContext(Dispatchers.IO) {
        try {
            val resolver = context.contentResolver
            // The .mp4 extension is always appended, whatever format the URL actually serves.
            val fileName = "$displayName.mp4"

            // The network stream is opened before the version branch and closed by use on both
            // paths.
            URL(url).openStream().use { input ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val values = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                        put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                        put(
                            MediaStore.MediaColumns.RELATIVE_PATH,
                            Environment.DIRECTORY_MOVIES + "/Dalrorel"
                        )
                        // IS_PENDING set to 1 keeps other apps from seeing the row until the copy
                        // finishes.
                        put(MediaStore.MediaColumns.IS_PENDING, 1)
                    }
                    val uri =
                        resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
                            ?: return@withContext null
                    val output = resolver.openOutputStream(uri)
                    if (output == null) {
                        // Removes the just-inserted empty row so a failed open leaves no
                        // placeholder entry behind.
                        resolver.delete(uri, null, null)
                        return@withContext null
                    }
                    output.use { stream -> input.copyTo(stream) }
                    // Clearing first makes the update touch only IS_PENDING, and setting it to 0
                    // publishes the finished video.
                    values.clear()
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                    resolver.update(uri, values, null, null)
                    uri
                } else {
                    val moviesDir = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_MOVIES
                    )
                    val dalrorelDir = File(moviesDir, "Dalrorel")
                    if (!dalrorelDir.exists()) {
                        dalrorelDir.mkdirs()
                    }
                    // A second mkdirs is tried when the first did not create the directory, and
                    // null is returned only if that attempt also fails.
                    if (!dalrorelDir.exists() && !dalrorelDir.mkdirs()) {
                        return@withContext null
                    }
                    val outFile = File(dalrorelDir, fileName)
                    // FileOutputStream replaces any existing file with the same name.
                    FileOutputStream(outFile).use { stream ->
                        input.copyTo(stream)
                    }
                    // With a null callback the scan runs asynchronously, so the Uri is returned
                    // before indexing is known to be done.
                    MediaScannerConnection.scanFile(
                        context,
                        arrayOf(outFile.absolutePath),
                        arrayOf("video/mp4"),
                        null
                    )
                    Uri.fromFile(outFile)
                }
            }
        } catch (_: Exception) {
            null
        }
    }
}

/**
 * Opens the WeChat app; false when it is not installed or cannot be started.
 */
fun openWeChat(context: Context): Boolean {
    // A null launch intent means the package is not installed or exposes no launcher activity.
    val intent = context.packageManager.getLaunchIntentForPackage("com.tencent.mm") ?: return false
    return try {
        // NEW_TASK lets this start from a non-Activity context such as the application context.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (_: Exception) {
        false
    }
}

/**
 * Saves a bitmap as JPEG into the Pictures/Dalrorel gallery folder (MediaStore on API 29+, a
 * public file plus media scan below). Returns the saved image's Uri, or null on failure.
 */
suspend fun saveBitmapToGallery(
    context: Context,
    bitmap: Bitmap,
    displayName: String = "dalrorel_${System.currentTimeMillis()}"
): Uri? {
    return withContext(Dispatchers.IO) {
        try {
            // The default name is built from the current millisecond, so two saves in the same
            // millisecond get the same name.
            val fileName = "$displayName.jpg"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val resolver = context.contentResolver
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Dalrorel")
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    ?: return@withContext null
                val output = resolver.openOutputStream(uri)
                if (output == null) {
                    resolver.delete(uri, null, null)
                    return@withContext null
                }
                // JPEG quality is 95 of 100, and any transparency in the bitmap is lost because
                // JPEG stores no alpha.
                output.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
                uri
            } else {
                val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Dalrorel")
                // Unlike the video saver, a single mkdirs attempt decides whether to give up.
                if (!dir.exists() && !dir.mkdirs()) return@withContext null
                val outFile = File(dir, fileName)
                FileOutputStream(outFile).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
                MediaScannerConnection.scanFile(context, arrayOf(outFile.absolutePath), arrayOf("image/jpeg"), null)
                Uri.fromFile(outFile)
            }
        } catch (_: Exception) {
            null
        }
    }
}
