/*
 * Publishes image and video posts in the background. Each public method shows a progress
 * notification and returns. A coroutine on the shared IO scope then uploads the media through
 * QiniuUploadManager, turns the URLs into relative ones with MediaUrlHelper, builds JSON media
 * metadata with Gson and calls releasePost. Outcomes go to PublishNotificationManager, and only a
 * successful release is broadcast through PostPublishManager. The object's only state is the scope
 * and the Gson instance, and nothing here makes concurrent publishes wait for each other.
 */
package com.dalrorel.ty.utils

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import com.google.gson.GsonBuilder
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.ContentType
import com.dalrorel.ty.data.api.MediaItem
import com.dalrorel.ty.data.api.Privacy
import com.dalrorel.ty.data.api.PublishLocation
import com.dalrorel.ty.data.api.QiniuUploadManager
import com.dalrorel.ty.data.api.extractReleasePostId
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object PublishBackgroundManager {

    /**
     * SupervisorJob keeps one failed publish from cancelling the scope and the other publishes
     * running in it. The scope is never cancelled, so a publish runs on after the calling screen
     * is gone, and it keeps the passed Context until it ends.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val gson = GsonBuilder().disableHtmlEscaping().create()

    /**
     * 后台发布图文
     */
    fun publishImage(
        context: Context,
        content: String,
        mediaItems: List<MediaItem>,
        imageUris: List<Uri>,
        prdsJson: String,
        gbprdsJson: String,
        activeId: Long,
        tripPlanId: Long,
        relationType: String,
        location: PublishLocation?,
        privacy: Privacy,
        musicId: Int,
        xiaohongshuUserId: String,
        douyinOpenid: String
    ) {
        // Each image URI must pair with a MediaItem at the same index, because that item supplies
        // the dimensions below. On any mismatch the call fails at once, and no coroutine is
        // started.
        if (mediaItems.isEmpty() || imageUris.isEmpty() || mediaItems.size != imageUris.size) {
            PublishNotificationManager.showFailed(context, "发布失败：图片未准备完成")
            return
        }
        PublishNotificationManager.showProgress(context, "图文发布中...", 10)
        scope.launch {
            try {
                val uploadedUrls = mutableListOf<String>()
                // Uploads run one after another. An exception from any upload ends the whole
                // publish in the catch block, and images already uploaded are not removed here.
                imageUris.forEachIndexed { index, uri ->
                    val key = QiniuUploadManager.uploadUri(context, uri, "post")
                    uploadedUrls.add(QiniuUploadManager.getFullFileURL(key))
                    // Uploading fills the progress range 10 to 60, and multiplying before dividing
                    // makes the last image land exactly on 60. With 4 images, the first gives 10 +
                    // 50/4 = 22 in integer math, and the fourth gives 10 + 200/4 = 60.
                    val progress = 10 + (index + 1) * 50 / imageUris.size
                    PublishNotificationManager.updateProgress(context, progress, "正在上传图片...")
                }
                val relativeUrls = MediaUrlHelper.toRelativeUrls(uploadedUrls)
                // Falls back to an empty string if the relative list comes back empty. That string
                // is sent as imgsrc, the post's lead image.
                val firstUrl = relativeUrls.firstOrNull() ?: ""
                val imagesData = relativeUrls.mapIndexed { index, url ->
                    val mediaItem = mediaItems.getOrNull(index)
                    // A missing item or a non-positive size falls back to 1080, so the server
                    // never gets a zero dimension.
                    val width = if (mediaItem != null && mediaItem.width > 0) mediaItem.width else 1080
                    val height = if (mediaItem != null && mediaItem.height > 0) mediaItem.height else 1080
                    // Removes any literal backslash-slash sequences from the URL, so src holds
                    // plain slashes.
                    mapOf("src" to url.replace("\\/", "/"), "width" to width, "height" to height)
                }
                // Produces an array such as [{"src":"a.jpg","width":1080,"height":1080}], in which
                // width and height are JSON numbers.
                val albumJson = gson.toJson(imagesData)
                PublishNotificationManager.updateProgress(context, 80, "正在发布图片...")
                val response = DalrorelApplication.apiService.releasePost(
                    ptype = ContentType.POST.value,
                    content = content,
                    imgpack = albumJson,
                    imgsrc = firstUrl,
                    viosrc = "",
                    vioinfo = "",
                    music = musicId,
                    tool = 0,
                    privacy = privacy.value,
                    isdown = 0,
                    location = location?.name ?: "",
                    latitude = location?.latitude?.toString() ?: "",
                    longitude = location?.longitude?.toString() ?: "",
                    prds = prdsJson,
                    gbprds = gbprdsJson,
                    activeId = activeId,
                    tripPlanId = tripPlanId,
                    relationType = relationType,
                    aite = "[]",
                    xiaohongshuUserId = xiaohongshuUserId,
                    douyinOpenid = douyinOpenid
                )
                if (response.isSuccess) {
                    PostPublishManager.broadcastPostPublished(context, postId = response.data.extractReleasePostId(), isEdit = false)
                    PublishNotificationManager.showSuccess(context, "图片发布成功！")
                    // The pause runs inside the coroutine, so the caller is not blocked. It keeps
                    // the success state visible before hide clears it. Failures get 3 seconds
                    // instead.
                    delay(2000)
                } else {
                    PublishNotificationManager.showFailed(context, "发布失败: ${response.message.ifBlank { "发布失败" }}")
                    delay(3000)
                }
                PublishNotificationManager.hide(context)
            } catch (e: Exception) {
                // Catches failures from uploads, JSON building and the network call alike. When
                // the exception has no message, the user sees the 网络错误 text.
                Log.e("PublishBackground", "图文发布异常", e)
                PublishNotificationManager.showFailed(context, "发布失败: ${e.message ?: "网络错误"}")
                delay(3000)
                PublishNotificationManager.hide(context)
            }
        }
    }

    /**
     * 后台发布视频
     */
    fun publishVideo(
        context: Context,
        content: String,
        videoUri: Uri,
        coverBitmap: Bitmap?,
        duration: Long,
        width: Int, 
        height: Int,
        prdsJson: String,
        gbprdsJson: String,
        activeId: Long,
        tripPlanId: Long,
        relationType: String,
        location: PublishLocation?,
        privacy: Privacy,
        musicId: Int,
        xiaohongshuUserId: String,
        douyinOpenid: String
    ) {
        // Unlike the image path, there is no precondition check here, so the notification starts
        // before anything is validated.
        PublishNotificationManager.showProgress(context, "视频发布中...", 10)
        Log.d(
            "GB_VIDEO_COMPRESS",
            "publish:start videoUri=$videoUri duration=$duration width=$width height=$height hasCover=${coverBitmap != null} relationType=$relationType activeId=$activeId tripPlanId=$tripPlanId"
        )
        scope.launch {
            try {
                Log.d("GB_VIDEO_COMPRESS", "publish:video_upload_begin uri=$videoUri")
                // The video is uploaded before the cover, and progress jumps straight from 10 to
                // 60 once it finishes.
                val videoKey = QiniuUploadManager.uploadUri(context, videoUri, "video")
                val fullVideoUrl = QiniuUploadManager.getFullFileURL(videoKey)
                Log.d("GB_VIDEO_COMPRESS", "publish:video_upload_success key=$videoKey url=$fullVideoUrl")
                PublishNotificationManager.updateProgress(context, 60, "视频上传完成，正在上传封面...")
                var coverUrl: String? = null
                coverBitmap?.let { bitmap ->
                    val coverFile = File(context.cacheDir, "video_cover_${System.currentTimeMillis()}.jpg")
                    coverFile.outputStream().use { out ->
                        bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, out)
                    }
                    Log.d(
                        "GB_VIDEO_COMPRESS",
                        "publish:cover_upload_begin file=${coverFile.absolutePath} size=${coverFile.length()} width=${bitmap.width} height=${bitmap.height}"
                    )
                    val coverKey = QiniuUploadManager.uploadUri(context, Uri.fromFile(coverFile), "cover")
                    coverFile.delete()
                    coverUrl = QiniuUploadManager.getFullFileURL(coverKey)
                    Log.d("GB_VIDEO_COMPRESS", "publish:cover_upload_success key=$coverKey url=$coverUrl")
                }
                val relativeVideoUrl = MediaUrlHelper.toRelativeUrl(fullVideoUrl)
                // With no cover bitmap, coverUrl stays null and becomes an empty string here. The
                // blank check below then decides whether imgpack carries a cover entry or "[]".
                val relativeCoverUrl = MediaUrlHelper.toRelativeUrl(coverUrl.orEmpty())
                // Dimensions and duration are read back from the video file itself and take
                // precedence over the values the caller passed.
                val actualVideoInfo = VideoCompressor.getVideoAssetInfo(context, videoUri)
                // The order of precedence is probed width, then the caller's width, then 1080. For
                // example, a failed probe with width=0 gives 1080, and the height line falls back
                // to 1920 in the same way.
                val actualWidth = actualVideoInfo?.width?.takeIf { it > 0 } ?: width.takeIf { it > 0 } ?: 1080
                val actualHeight = actualVideoInfo?.height?.takeIf { it > 0 } ?: height.takeIf { it > 0 } ?: 1920
                // Duration is sent in whole seconds as a string, truncated. For example, 15999 ms
                // becomes "15". If the probe fails, the caller's duration is used.
                val actualDurationSeconds = ((actualVideoInfo?.durationMs ?: duration) / 1000).toString()
                // Every vioinfo value, width and height included, is a JSON string, whereas the
                // cover entries below use numeric width and height.
                val videoInfoJson = gson.toJson(
                    listOf(
                        mapOf(
                            "src" to relativeVideoUrl.replace("\\/", "/"),
                            "duration" to actualDurationSeconds,
                            "width" to actualWidth.toString(),
                            "height" to actualHeight.toString()
                        )
                    )
                )
                val coverStreamsJson = if (relativeCoverUrl.isNotBlank()) {
                    gson.toJson(
                        listOf(
                            mapOf(
                                "src" to relativeCoverUrl.replace("\\/", "/"),
                                "width" to actualWidth,
                                "height" to actualHeight
                            )
                        )
                    )
                } else {
                    "[]"
                }
                Log.d(
                    "GB_VIDEO_COMPRESS",
                    "publish:payload relativeVideo=$relativeVideoUrl relativeCover=$relativeCoverUrl actual=${actualVideoInfo?.width}x${actualVideoInfo?.height} durationMs=${actualVideoInfo?.durationMs} vioinfo=$videoInfoJson"
                )
                PublishNotificationManager.updateProgress(context, 80, "正在发布视频...")
                val response = DalrorelApplication.apiService.releasePost(
                    ptype = ContentType.REELS.value,
                    content = content,
                    imgpack = coverStreamsJson,
                    imgsrc = relativeCoverUrl,
                    viosrc = relativeVideoUrl,
                    vioinfo = videoInfoJson,
                    music = musicId,
                    tool = 0,
                    privacy = privacy.value,
                    isdown = 0,
                    location = location?.name ?: "",
                    latitude = location?.latitude?.toString() ?: "",
                    longitude = location?.longitude?.toString() ?: "",
                    prds = prdsJson,
                    gbprds = gbprdsJson,
                    activeId = activeId,
                    tripPlanId = tripPlanId,
                    relationType = relationType,
                    aite = "[]",
                    xiaohongshuUserId = xiaohongshuUserId,
                    douyinOpenid = douyinOpenid
                )
                // The post id is taken before the success check so the log line below can record
                // it whether or not the release succeeded.
                val releasePostId = response.data.extractReleasePostId()
                Log.d(
                    "GB_VIDEO_COMPRESS",
                    "publish:release_response success=${response.isSuccess} code=${response.code} message=${response.message} postId=$releasePostId rawData=${response.data}"
                )
                if (response.isSuccess) {
                    // Other screens are told about the new post only after a successful release.
                    PostPublishManager.broadcastPostPublished(context, postId = releasePostId, isEdit = false)
                    PublishNotificationManager.showSuccess(context, "视频发布成功！")
                    delay(2000)
                } else {
                    // A blank server message is replaced with a default, so the notification never
                    // ends in an empty reason.
                    val errorMsg = response.message.ifBlank { "发布失败" }
                    Log.e("GB_VIDEO_COMPRESS", "publish:release_failed message=$errorMsg")
                    PublishNotificationManager.showFailed(context, "发布失败: $errorMsg")
                    delay(3000)
                }
                PublishNotificationManager.hide(context)
            } catch (e: Exception) {
                Log.e("PublishBackground", "视频发布异常", e)
                // The same exception is logged under both tags, so it shows up in general publish
                // logs and in the video-compression trace alike.
                Log.e("GB_VIDEO_COMPRESS", "publish:exception msg=${e.message}", e)
                PublishNotificationManager.showFailed(context, "发布失败: ${e.message ?: "网络错误"}")
                delay(3000)
                PublishNotificationManager.hide(context)
            }
        }
    }
}
