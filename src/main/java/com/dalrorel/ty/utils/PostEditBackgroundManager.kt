/*
 * Submits edits to an existing post in the background so the caller returns at once and the result
 * appears later as a notification. Both entry points launch on one shared IO scope, call the same
 * edit endpoint, and then move to the main thread to show success or failure and run the optional
 * callback. The video path may first compress and upload a new cover bitmap, then swap the post's
 * image fields for the uploaded cover. If that upload fails, the edit is never sent.
 */
package com.dalrorel.ty.utils

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.QiniuUploadManager
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object PostEditBackgroundManager {
    private const val TAG = "PostEdit"
    /**
     * SupervisorJob keeps one failed edit from cancelling other running edits. The scope is never
     * cancelled here, so a launched edit continues after the screen that started it goes away.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Image posts always send an empty vioinfo. All other fields are passed through to the
     * endpoint unchanged.
     */
    fun editImagePost(
        pid: Long,
        content: String,
        tool: Int,
        privacy: Int,
        aite: String,
        imgsrc: String,
        imgpack: String,
        music: Int,
        location: String,
        latitude: Double,
        longitude: Double,
        prds: String,
        gbprds: String,
        activeId: Long,
        tripPlanId: Long,
        relationType: String,
        xiaohongshuUserId: String,
        douyinOpenid: String,
        onSuccess: (() -> Unit)? = null
    ) {
        scope.launch {
            Log.d(TAG, "📝 editImage pid=$pid imgsrc=$imgsrc imgpackLen=${imgpack.length}")
            // runCatching turns an exception from the network call into a failed Result. A thrown
            // error and a response whose isSuccess is false both reach the same error branch
            // below.
            val result = runCatching {
                DalrorelApplication.apiService.editPost(
                    pid = pid,
                    content = content,
                    tool = tool,
                    privacy = privacy,
                    aite = aite,
                    imgsrc = imgsrc,
                    imgpack = imgpack,
                    vioinfo = "",
                    music = music,
                    location = location,
                    latitude = latitude,
                    longitude = longitude,
                    prds = prds,
                    gbprds = gbprds,
                    activeId = activeId,
                    tripPlanId = tripPlanId,
                    relationType = relationType,
                    xiaohongshuUserId = xiaohongshuUserId,
                    douyinOpenid = douyinOpenid
                )
            }
            val response = result.getOrNull()
            val error = result.exceptionOrNull()
            // Notifications and onSuccess run on the main thread, so the callback can touch UI
            // state directly.
            withContext(Dispatchers.Main) {
                if (response != null && response.isSuccess) {
                    Log.d(TAG, "✅ editImage success pid=$pid")
                    NotificationManager.showSuccess(
                        title = "修改成功",
                        message = "帖子已更新"
                    )
                    onSuccess?.invoke()
                } else {
                    Log.e(TAG, "❌ editImage failed pid=$pid msg=${response?.message} data=${response?.data}", error)
                    // A server message takes priority, then the exception's message, then fixed
                    // text. For example, a null response with an exception message of "timeout"
                    // shows "timeout".
                    val message = response?.message ?: error?.message ?: "更新失败"
                    NotificationManager.showError(
                        title = "修改失败",
                        message = message
                    )
                }
            }
        }
    }

    /**
     * The cover fields apply only when hasCoverChanged is true and coverBitmap is non-null.
     * Otherwise the fallback imgsrc and imgpack JSON are sent as given.
     */
    fun editVideoPost(
        context: Context,
        pid: Long,
        content: String,
        tool: Int,
        privacy: Int,
        aite: String,
        vioinfo: String,
        music: Int,
        location: String,
        latitude: Double,
        longitude: Double,
        prds: String,
        gbprds: String,
        activeId: Long,
        tripPlanId: Long,
        relationType: String,
        xiaohongshuUserId: String,
        douyinOpenid: String,
        hasCoverChanged: Boolean,
        coverBitmap: Bitmap?,
        coverWidth: Int,
        coverHeight: Int,
        fallbackImgsrc: String,
        fallbackImgpackJson: String,
        onSuccess: (() -> Unit)? = null
    ) {
        scope.launch {
            Log.d(TAG, "📝 editVideo pid=$pid coverChanged=$hasCoverChanged vioinfoLen=${vioinfo.length} fallbackImgsrc=$fallbackImgsrc")
            var imgsrc = fallbackImgsrc
            var imgpackJson = fallbackImgpackJson
            // If the cover changed but the bitmap is null, the post is edited with the fallback
            // cover.
            if (hasCoverChanged && coverBitmap != null) {
                val coverUrl = uploadCoverBitmap(context, coverBitmap)
                if (!coverUrl.isNullOrBlank()) {
                    val relative = MediaUrlHelper.toRelativeUrl(coverUrl)
                    imgsrc = relative
                    // Builds a one-element JSON array from the uploaded cover's path and size. For
                    // example, a relative path a/b.jpg at 720x1280 gives
                    // [{"src":"a/b.jpg","width":720,"height":1280}].
                    imgpackJson = """[{"src":"$relative","width":$coverWidth,"height":$coverHeight}]"""
                } else {
                    withContext(Dispatchers.Main) {
                        NotificationManager.showError(
                            title = "修改失败",
                            message = "封面上传失败"
                        )
                    }
                    // Stops the whole edit when the cover upload fails, so the post keeps its old
                    // data and onSuccess is not called.
                    return@launch
                }
            }

            Log.d(TAG, "📝 editVideo imgsrc=$imgsrc imgpackLen=${imgpackJson.length}")
            val result = runCatching {
                DalrorelApplication.apiService.editPost(
                    pid = pid,
                    content = content,
                    tool = tool,
                    privacy = privacy,
                    aite = aite,
                    imgsrc = imgsrc,
                    imgpack = imgpackJson,
                    vioinfo = vioinfo,
                    music = music,
                    location = location,
                    latitude = latitude,
                    longitude = longitude,
                    prds = prds,
                    gbprds = gbprds,
                    activeId = activeId,
                    tripPlanId = tripPlanId,
                    relationType = relationType,
                    xiaohongshuUserId = xiaohongshuUserId,
                    douyinOpenid = douyinOpenid
                )
            }
            val response = result.getOrNull()
            val error = result.exceptionOrNull()
            withContext(Dispatchers.Main) {
                if (response != null && response.isSuccess) {
                    // Only the video path broadcasts the edited post, and it does so before the
                    // success notification and callback.
                    PostPublishManager.broadcastPostPublished(context, pid, true)
                    Log.d(TAG, "✅ editVideo success pid=$pid")
                    NotificationManager.showSuccess(
                        title = "修改成功",
                        message = "帖子已更新"
                    )
                    onSuccess?.invoke()
                } else {
                    Log.e(TAG, "❌ editVideo failed pid=$pid msg=${response?.message} data=${response?.data}", error)
                    val message = response?.message ?: error?.message ?: "更新失败"
                    NotificationManager.showError(
                        title = "修改失败",
                        message = message
                    )
                }
            }
        }
    }

    /**
     * Returns the uploaded cover's full URL. It returns null if either the JPEG write or the
     * upload throws, which the caller treats as an upload failure.
     */
    private suspend fun uploadCoverBitmap(context: Context, bitmap: Bitmap): String? {
        return withContext(Dispatchers.IO) {
            // The millisecond timestamp gives each temporary cover its own file name in the app
            // cache.
            val file = File(context.cacheDir, "cover_${System.currentTimeMillis()}.jpg")
            try {
                FileOutputStream(file).use { out ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
                }
            } catch (e: Exception) {
                Log.e(TAG, "封面上传失败", e)
                return@withContext null
            }
            try {
                // Blocking upload on the IO dispatcher. The returned key is turned into a full URL
                // below.
                val key = QiniuUploadManager.uploadUri(context, Uri.fromFile(file), "cover")
                // The temp file is removed only after the upload returns without throwing.
                file.delete()
                // The caller turns this full URL back into a relative path before storing it on
                // the post.
                val fullUrl = QiniuUploadManager.getFullFileURL(key)
                fullUrl
            } catch (e: Exception) {
                Log.e(TAG, "封面上传失败", e)
                null
            }
        }
    }
}
