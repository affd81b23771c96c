/*
 * Builds a user card image and saves it, asking for storage permission first when required. run
 * sizes the card from the view, loads the avatar, and reuses or generates the QR code before
 * drawing the card. If drawing throws or yields null, a view capture is used instead. When neither
 * works, an error is shown. When permission is needed, the bitmap is held in pendingSavePoster and
 * the launcher is started through the purpose controller. Otherwise performSave gets the bitmap
 * directly.
 */
package com.dalrorel.ty.ui.profile

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.view.View
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.dalrorel.ty.data.api.UserInfo
import com.dalrorel.ty.ui.components.PermissionPurposeController
import com.dalrorel.ty.ui.components.PermissionPurposeSpecs
import com.dalrorel.ty.utils.NotificationManager

private class SaveUserCardTask(
    private val view: View,
    private val context: Context,
    private val userInfo: UserInfo,
    private val shareLink: String,
    private val needsStoragePermission: Boolean,
    private val permissionPurposeController: PermissionPurposeController,
    private val performSave: suspend (Bitmap) -> Unit,
    private val qrBitmap: MutableState<Bitmap?>,
    private val currentGradient: List<Color>,
    private val isSaving: MutableState<Boolean>,
    private val pendingSavePoster: MutableState<Bitmap?>,
    private val storagePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>
) {
    suspend fun run() {
        // takeIf rejects a zero size from a view that has not been laid out. For example, a width
        // of 0 falls back to the display width in pixels.
        val width = view.width.takeIf { it > 0 } ?: context.resources.displayMetrics.widthPixels
        val height = view.height.takeIf { it > 0 } ?: context.resources.displayMetrics.heightPixels
        
        Log.d("UserCardShare", "视图尺寸: ${width}x${height}")
        
        // 加载头像
        val avatarBitmap: Bitmap? = loadAvatarBitmap(context, userInfo.avatar)
        Log.d("UserCardShare", "头像加载: ${if (avatarBitmap != null) "成功" else "失败"}")
        
        // 生成二维码
        val qr: Bitmap? = qrBitmap.value ?: generateQrCode(shareLink, 400)
        Log.d("UserCardShare", "二维码: ${if (qr != null) "已生成" else "失败"}")
        
        // 生成名片图片
        var poster: Bitmap? = try {
            generateUserCardBitmap(context, width, height, userInfo, avatarBitmap, qr, currentGradient)
        } catch (e: Throwable) {
            Log.e("UserCardShare", "生成名片图片失败: ${e.message}", e)
            null
        }
        
        // 如果生成失败，尝试截屏
        if (poster == null) {
            poster = captureViewBitmap(view)
            Log.d("UserCardShare", "使用截屏方案: ${if (poster != null) "成功" else "失败"}")
        }
        
        if (poster == null) {
            Log.e("UserCardShare", "名片图片为null，保存失败")
            NotificationManager.showError(
                title = "保存失败",
                message = "无法生成名片图片"
            )
            // run clears isSaving only on this failure path; the other paths return with it
            // unchanged.
            isSaving.value = false
            return
        }
        
        Log.d("UserCardShare", "名片图片生成成功: ${poster.width}x${poster.height}")
        
        if (needsStoragePermission) {
            Log.d("UserCardShare", "需要存储权限，请求中...")
            // The bitmap is stored before the request because the launcher's result arrives later,
            // outside this call.
            pendingSavePoster.value = poster
            val spec = PermissionPurposeSpecs.saveToAlbum("名片保存", "个人名片") 
            permissionPurposeController.request(spec) {
                storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        } else {
            Log.d("UserCardShare", "无需权限，直接保存...")
            performSave(poster)
        }
    }
}
