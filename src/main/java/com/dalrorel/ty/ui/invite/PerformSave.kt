/*
 * Saves a poster to the gallery, reports the outcome in notifications and can then open WeChat.
 */
package com.dalrorel.ty.ui.invite

import android.content.Context
import android.graphics.Bitmap
import com.dalrorel.ty.share.openWeChat
import com.dalrorel.ty.share.saveBitmapToGallery
import com.dalrorel.ty.utils.NotificationManager
import kotlinx.coroutines.delay

internal suspend fun performSave(context: Context, poster: Bitmap, openWechatAfterSave: Boolean, onDismiss: () -> Unit) {
    // A millisecond timestamp keeps file names distinct; null means saving failed.
    val uri = saveBitmapToGallery(context, poster, "dalrorel_invite_${System.currentTimeMillis()}")
    if (uri != null) {
        if (openWechatAfterSave) {
            NotificationManager.showSuccess("保存成功", "海报已保存到相册，正在跳转到微信...")
            // Keeps the success notice visible for one second before leaving for WeChat.
            delay(1000)
            if (!openWeChat(context)) {
                NotificationManager.showError("跳转失败", "无法打开微信")
            }
        } else {
            NotificationManager.showSuccess("保存成功", "海报已保存到相册")
        }
        // Runs after any successful save, even if WeChat failed to open.
        onDismiss()
    } else {
        NotificationManager.showError("保存失败", "无法保存海报")
    }
}
