/*
 * Builds WeChat invite shares and mini-program launches on top of the WeChat OpenSDK. A singleton
 * keeps one IWXAPI and the application context. Each public share or launch call first gets the
 * API through ensureApi, which runs init lazily if needed. It then checks that WeChat is
 * installed, builds a message or request, sends it, and reports the result through
 * NotificationManager. generateInviteShareData produces the InviteShareData that the three share
 * methods read, and every shared message gets a JPEG thumbnail from buildInviteThumbData.
 */
package com.dalrorel.ty.share

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.dalrorel.ty.R
import com.dalrorel.ty.utils.NotificationManager
import java.io.ByteArrayOutputStream

/**
 * 邀请分享管理器
 */
object InviteShareManager {
    
    private const val TAG = "InviteShareManager"
    
    /**
     * Shared by every call; it stays null until init or ensureApi runs.
     */
    private var wxApi: IWXAPI? = null
    private var appContext: Context? = null
    
    fun init(context: Context) {
        // Keeping applicationContext means the singleton does not hold on to a caller's Activity
        // context.
        appContext = context.applicationContext
        // The same ID string is passed both when creating the API and when registering the app.
        wxApi = WXAPIFactory.createWXAPI(appContext, "YOUR_WECHAT_APP_ID", true)
        wxApi?.registerApp("YOUR_WECHAT_APP_ID")
    }
    
    fun isWechatInstalled(): Boolean {
        // This does not go through ensureApi, so it returns false before the first init, even if
        // WeChat is installed.
        return wxApi?.isWXAppInstalled ?: false
    }
    
    fun generateInviteShareData(inviteCode: String?, inviteCount: Int?, verifiedCount: Int?): InviteShareData {
        // A null, empty or whitespace-only code falls back to the fixed default. For example,
        // "AB12" yields the URL ending /invite/AB12 and the path pages/index/index?code=AB12.
        val code = inviteCode?.takeIf { it.isNotBlank() } ?: "GM3FT"
        val inviteUrl = "https://www.app.example/invite/$code"
        
        val title = "特斯拉车友社交App"
        val description = "邀请你加入星途"
        
        return InviteShareData(
            title = title,
            description = description,
            imageUrl = "https://img.app.example/bgimg/invite.png",
            webUrl = inviteUrl,
            miniprogramId = "YOUR_MINIPROGRAM_ID",
            miniprogramPath = "pages/index/index?code=$code"
        )
    }
    
    fun shareToWechat(context: Context, data: InviteShareData) {
        // If no API is available, this returns silently with no notice, unlike openMiniprogram.
        val api = ensureApi(context) ?: return
        
        if (!api.isWXAppInstalled) {
            NotificationManager.showError("分享失败", "微信未安装")
            return
        }
        
        val webpage = WXWebpageObject().apply {
            // A null webUrl falls back to the invite base URL, which carries no code.
            webpageUrl = data.webUrl ?: "https://www.app.example/invite/"
        }
        
        val msg = WXMediaMessage(webpage).apply {
            title = data.title
            description = data.description
            // 使用邀请背景图作为缩略图
            thumbData = buildInviteThumbData(context)
        }
        
        val req = SendMessageToWX.Req().apply {
            scene = SendMessageToWX.Req.WXSceneSession  // 分享到对话
            message = msg
        }
        
        // The success notice depends only on sendReq's return value, so it appears as soon as the
        // request is handed to WeChat.
        val success = api.sendReq(req)
        if (success) {
            NotificationManager.showSuccess("分享成功", "已成功分享到微信")
        } else {
            NotificationManager.showError("分享失败", "无法打开微信")
        }
    }
    
    /**
     * This matches shareToWechat except for the timeline scene and the success text.
     */
    fun shareToMoments(context: Context, data: InviteShareData) {
        val api = ensureApi(context) ?: return
        
        if (!api.isWXAppInstalled) {
            NotificationManager.showError("分享失败", "微信未安装")
            return
        }
        
        val webpage = WXWebpageObject().apply {
            webpageUrl = data.webUrl ?: "https://www.app.example/invite/"
        }
        
        val msg = WXMediaMessage(webpage).apply {
            title = data.title
            description = data.description
            // 使用邀请背景图作为缩略图
            thumbData = buildInviteThumbData(context)
        }
        
        val req = SendMessageToWX.Req().apply {
            scene = SendMessageToWX.Req.WXSceneTimeline  // 分享到朋友圈
            message = msg
        }
        
        val success = api.sendReq(req)
        if (success) {
            NotificationManager.showSuccess("分享成功", "已成功分享到朋友圈")
        } else {
            NotificationManager.showError("分享失败", "无法打开微信")
        }
    }
    
    /**
     * This sends a mini-program card to a chat, with webpageUrl set next to the mini-program
     * fields. The path fallback drops the code query.
     */
    fun shareToMiniProgram(context: Context, data: InviteShareData) {
        val api = ensureApi(context) ?: return
        
        if (!api.isWXAppInstalled) {
            NotificationManager.showError("分享失败", "微信未安装")
            return
        }
        
        val mini = WXMiniProgramObject().apply {
            webpageUrl = data.webUrl ?: "https://www.app.example/invite/"
            userName = data.miniprogramId ?: "YOUR_MINIPROGRAM_ID"
            path = data.miniprogramPath ?: "pages/index/index"
            // 正式版
            miniprogramType = 0
        }
        
        val msg = WXMediaMessage(mini).apply {
            title = data.title
            description = data.description
            // 使用邀请背景图作为缩略图
            thumbData = buildInviteThumbData(context)
        }
        
        val req = SendMessageToWX.Req().apply {
            scene = SendMessageToWX.Req.WXSceneSession
            message = msg
        }
        
        val success = api.sendReq(req)
        if (success) {
            NotificationManager.showSuccess("分享成功", "已成功分享到微信")
        } else {
            NotificationManager.showError("分享失败", "无法打开微信")
        }
    }
    
    /**
     * 直接打开微信小程序（不显示分享面板）
     * @param context Context
     * @param miniprogramId 小程序原始ID
     * @param path 小程序页面路径，如 "pages/index/index"
     */
    fun openMiniprogram(
        context: Context,
        miniprogramId: String = "YOUR_MINIPROGRAM_ID",
        path: String = "pages/index/index"
    ) {
        // Unlike the share methods, this logs and notifies when the API is missing and shows no
        // notice on success.
        Log.d(TAG, "开始直接打开小程序: $miniprogramId, 路径: $path")
        
        val api = ensureApi(context)
        if (api == null) {
            Log.e(TAG, "微信API初始化失败")
            NotificationManager.showError("打开失败", "微信SDK初始化失败")
            return
        }
        
        if (!api.isWXAppInstalled) {
            Log.e(TAG, "微信未安装")
            NotificationManager.showError("打开失败", "请先安装微信")
            return
        }
        
        Log.d(TAG, "微信已安装，准备跳转...")
        
        val req = WXLaunchMiniProgram.Req().apply {
            this.userName = miniprogramId
            this.path = path
            // 正式版
            this.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE
        }
        
        val success = api.sendReq(req)
        Log.d(TAG, "打开小程序请求发送结果: $success")
        
        if (!success) {
            NotificationManager.showError("打开失败", "无法打开微信小程序")
        }
    }
    
    /**
     * Lazy setup: the first call without a prior init uses the given context, whose application
     * context becomes the stored one.
     */
    private fun ensureApi(context: Context): IWXAPI? {
        if (wxApi == null) {
            init(context)
        }
        return wxApi
    }
    
    private fun buildInviteThumbData(context: Context): ByteArray? {
        val bitmap = loadInviteThumbBitmap(context) ?: return null
        // 调整大小至300x240
        val scaled = Bitmap.createScaledBitmap(bitmap, 300, 240, true)
        val output = ByteArrayOutputStream()
        var quality = 80
        scaled.compress(Bitmap.CompressFormat.JPEG, quality, output)
        // 缩略图需不超过32KB，逐步降低质量
        while (output.size() > 32768 && quality > 10) {
            quality -= 10
            // Reset so the buffer holds only the latest encoding and not appended attempts.
            output.reset()
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, output)
        }
        return output.toByteArray()
    }
    
    private fun loadInviteThumbBitmap(context: Context): Bitmap? {
        // 优先使用邀请背景图
        val assetCandidates = listOf("wx-invite.jpg", "invite.png")
        // Assets are tried in list order and the first one that decodes wins. A null decode moves
        // on to the next name, and any exception from opening or decoding is swallowed.
        for (asset in assetCandidates) {
            try {
                context.assets.open(asset).use { input ->
                    val bitmap = BitmapFactory.decodeStream(input)
                    if (bitmap != null) return bitmap
                }
            } catch (_: Exception) {
                // ignore missing asset
            }
        }
        // 回退使用应用logo
        val adaptive = ContextCompat.getDrawable(context, R.drawable.ic_teyoulogo)
        if (adaptive != null) {
            // The drawable is rendered straight at the thumbnail size; the launcher fallback below
            // renders at 240x240 and is rescaled later.
            return adaptive.toBitmap(300, 240, Bitmap.Config.ARGB_8888)
        }
        val launcher = ContextCompat.getDrawable(context, R.mipmap.ic_launcher)
        return launcher?.toBitmap(240, 240, Bitmap.Config.ARGB_8888)
    }
}
