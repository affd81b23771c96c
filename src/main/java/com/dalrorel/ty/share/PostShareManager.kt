/*
 * Sends a post to WeChat as a chat link, a Moments link or a mini-program card, doing all SDK and
 * image work on a background coroutine scope. Each share method gets the shared IWXAPI through
 * ensureApi, which runs init on first use. It then checks that WeChat is installed, wraps the
 * post, attaches a JPEG thumbnail from buildThumbData and reports the sendReq result through
 * NotificationManager. wxApi and appContext are the only shared state, and each init call replaces
 * both.
 */
package com.dalrorel.ty.share

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.dalrorel.ty.R
import com.dalrorel.ty.utils.NotificationManager
import java.io.ByteArrayOutputStream
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 帖子分享管理器：封装微信分享、缩略图处理以及 IWXAPI 实例维护。
 */
object PostShareManager {

    const val MINIPROGRAM_ID = "YOUR_MINIPROGRAM_ID"

    private const val TAG = "PostShareManager"
    private const val APP_ID = "YOUR_WECHAT_APP_ID"
    private const val DEFAULT_WEB_URL = "https://www.share-site.example"
    private const val DEFAULT_MINIPROGRAM_PATH = "pages/index/index"

    /**
     * SupervisorJob keeps one failed share coroutine from cancelling the scope, so later shares
     * can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Null until init runs, but ensureApi fills it lazily, so callers need not call init first.
     */
    private var wxApi: IWXAPI? = null
    private var appContext: Context? = null

    /**
     * 初始化微信 SDK 并注册应用，每次调用都会重新创建 API 实例。
     */
    fun init(context: Context) {
        // Keeping the application context rather than the caller's means this long-lived object
        // holds no Activity.
        appContext = context.applicationContext
        wxApi = WXAPIFactory.createWXAPI(appContext, APP_ID, true)
        // Registration follows creation directly, so any instance ensureApi returns is already
        // registered.
        wxApi?.registerApp(APP_ID)
    }

    fun isWechatInstalled(context: Context): Boolean {
        val api = ensureApi(context)
        // Comparing with true turns a null API into false.
        return api?.isWXAppInstalled == true
    }

    fun openWechat(context: Context) {
        // Only a false result shows an error; a successful open shows nothing.
        if (!openWeChat(context)) {
            NotificationManager.showError("打开失败", "无法打开微信")
        }
    }

    /**
     * Returns at once, and the outcome reaches the user only through NotificationManager. A null
     * shareUrl falls back to DEFAULT_WEB_URL.
     */
    fun shareToWechat(context: Context, data: PostShareData) {
        scope.launch {
            val api = ensureApi(context)
            if (api == null || !api.isWXAppInstalled) {
                NotificationManager.showError("分享失败", "微信未安装")
                return@launch
            }

            val webpageObject = WXWebpageObject().apply {
                webpageUrl = data.shareUrl ?: DEFAULT_WEB_URL
            }
            val message = WXMediaMessage(webpageObject).apply {
                title = data.title
                description = data.description
                // This may download the image, which is acceptable here because the coroutine runs
                // on the IO dispatcher.
                thumbData = buildThumbData(context, data.imageUrl)
            }

            val request = SendMessageToWX.Req().apply {
                // Differs from shareToMoments only in this scene and in the success text.
                scene = SendMessageToWX.Req.WXSceneSession
                this.message = message
            }

            // A true result is shown as success; what the user then does inside WeChat is not
            // awaited.
            if (api.sendReq(request)) {
                NotificationManager.showSuccess("分享成功", "已成功分享到微信")
            } else {
                NotificationManager.showError("分享失败", "无法打开微信")
            }
        }
    }

    fun shareToMoments(context: Context, data: PostShareData) {
        scope.launch {
            val api = ensureApi(context)
            if (api == null || !api.isWXAppInstalled) {
                NotificationManager.showError("分享失败", "微信未安装")
                return@launch
            }

            val webpageObject = WXWebpageObject().apply {
                webpageUrl = data.shareUrl ?: DEFAULT_WEB_URL
            }
            val message = WXMediaMessage(webpageObject).apply {
                title = data.title
                description = data.description
                thumbData = buildThumbData(context, data.imageUrl)
            }

            val request = SendMessageToWX.Req().apply {
                scene = SendMessageToWX.Req.WXSceneTimeline
                this.message = message
            }

            if (api.sendReq(request)) {
                NotificationManager.showSuccess("分享成功", "已成功分享到朋友圈")
            } else {
                NotificationManager.showError("分享失败", "无法打开微信")
            }
        }
    }

    /**
     * Each mini-program field falls back on its own: a null miniProgramId uses MINIPROGRAM_ID, a
     * null path uses DEFAULT_MINIPROGRAM_PATH, and webpageUrl gets the same web fallback as the
     * other shares.
     */
    fun shareToMiniProgram(context: Context, data: PostShareData) {
        scope.launch {
            val api = ensureApi(context)
            if (api == null || !api.isWXAppInstalled) {
                NotificationManager.showError("分享失败", "微信未安装")
                return@launch
            }

            val miniProgramObject = WXMiniProgramObject().apply {
                webpageUrl = data.shareUrl ?: DEFAULT_WEB_URL
                userName = data.miniProgramId ?: MINIPROGRAM_ID
                path = data.miniProgramPath ?: DEFAULT_MINIPROGRAM_PATH
                miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE
            }

            val message = WXMediaMessage(miniProgramObject).apply {
                title = data.title
                description = data.description
                thumbData = buildThumbData(context, data.imageUrl)
            }

            val request = SendMessageToWX.Req().apply {
                scene = SendMessageToWX.Req.WXSceneSession
                this.message = message
            }

            if (api.sendReq(request)) {
                NotificationManager.showSuccess("分享成功", "已成功分享到微信")
            } else {
                NotificationManager.showError("分享失败", "无法打开微信")
            }
        }
    }

    /**
     * The context is used only on the first call; later calls return the cached instance and
     * ignore it.
     */
    private fun ensureApi(context: Context): IWXAPI? {
        if (wxApi == null) {
            init(context)
        }
        return wxApi
    }

    /**
     * A null or blank URL, a failed download and undecodable data all end in loadFallbackThumb, so
     * a thumbnail is always produced.
     */
    private suspend fun buildThumbData(context: Context, imageUrl: String?): ByteArray {
        val bitmap = imageUrl
            ?.takeIf { it.isNotBlank() }
            ?.let { loadBitmapFromUrl(it) }
            ?: loadFallbackThumb(context)

        val targetWidth = 300
        val targetHeight = 240
        val cropped = centerCropBitmap(bitmap, targetWidth, targetHeight)

        // 逐步降低 JPEG 质量，使缩略图不超过 32KB
        val baos = ByteArrayOutputStream()
        var quality = 80
        cropped.compress(Bitmap.CompressFormat.JPEG, quality, baos)
        // Quality goes 80, 70, down to 10 while the output exceeds 32768 bytes. That is at most
        // eight compressions, and at 10 the loop stops even if the result is still larger.
        while (baos.size() > 32 * 1024 && quality > 10) {
            // Without the reset, each pass would append to the previous bytes instead of replacing
            // them.
            baos.reset()
            quality -= 10
            cropped.compress(Bitmap.CompressFormat.JPEG, quality, baos)
        }
        return baos.toByteArray()
    }

    /**
     * Any exception, such as a malformed URL or a network error, is logged and turns into null.
     */
    private suspend fun loadBitmapFromUrl(url: String): Bitmap? = withContext(Dispatchers.IO) {
        try {
            URL(url).openStream().use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            Log.e(TAG, "加载缩略图失败: $url", e)
            null
        }
    }

    /**
     * Tries the logo at 300x240, then the launcher icon at 240x240, then a blank 240x240 bitmap,
     * so it never returns null. The square sizes are cropped later by centerCropBitmap.
     */
    private fun loadFallbackThumb(context: Context): Bitmap {
        return ContextCompat.getDrawable(context, R.drawable.ic_teyoulogo)
            ?.toBitmap(300, 240, Bitmap.Config.ARGB_8888)
            ?: ContextCompat.getDrawable(context, R.mipmap.ic_launcher)
                ?.toBitmap(240, 240, Bitmap.Config.ARGB_8888)
            ?: Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)
    }

    private fun centerCropBitmap(source: Bitmap, targetWidth: Int, targetHeight: Int): Bitmap {
        // Zero or negative sizes would break the scale division and the crop, so the source is
        // returned unchanged.
        if (source.width <= 0 || source.height <= 0 || targetWidth <= 0 || targetHeight <= 0) {
            return source
        }
        // Uses the larger ratio so both sides cover the target. For example, 600x300 gives
        // max(0.5, 0.8) = 0.8, which scales to 480x240; the crop then starts at x 90, y 0. A
        // 240x240 fallback scales by 1.25 to 300x300 and is cropped from y 30.
        val scale = maxOf(
            targetWidth.toFloat() / source.width,
            targetHeight.toFloat() / source.height
        )
        // The floor keeps float truncation from leaving the scaled bitmap a pixel smaller than the
        // crop window.
        val scaledWidth = (source.width * scale).toInt().coerceAtLeast(targetWidth)
        val scaledHeight = (source.height * scale).toInt().coerceAtLeast(targetHeight)
        val scaled = Bitmap.createScaledBitmap(source, scaledWidth, scaledHeight, true)
        val startX = ((scaledWidth - targetWidth) / 2).coerceAtLeast(0)
        val startY = ((scaledHeight - targetHeight) / 2).coerceAtLeast(0)
        return Bitmap.createBitmap(scaled, startX, startY, targetWidth, targetHeight)
    }
}
