/*
 * Handles an image chosen from the album with the same routing as a camera frame. The URI is
 * loaded into a bitmap. A decoded QR payload goes to handleQrContent, and a picture without a code
 * is stored for full-screen analysis.
 */
package com.dalrorel.ty.ui.profile

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.GroupPreviewInfo
import com.dalrorel.ty.data.api.UnifiedMessageItem
import com.dalrorel.ty.utils.NotificationManager
import kotlinx.coroutines.CoroutineScope

internal suspend fun pickImageForScan(
    context: Context,
    uri: Uri,
    scope: CoroutineScope,
    onOpenUser: (Long) -> Unit,
    onOpenChat: (UnifiedMessageItem) -> Unit,
    onBack: () -> Unit,
    groupPreview: MutableState<GroupPreviewInfo?>,
    showGroupPreview: MutableState<Boolean>,
    capturedBitmap: MutableState<Bitmap?>,
    showFullScreenAnalysis: MutableState<Boolean>,
    analysisSource: MutableState<String?>,
    scanningEnabled: MutableState<Boolean>
) {
    val bitmap = loadBitmap(context, uri)
    if (bitmap == null) {
        NotificationManager.showError("无法读取图片", "请重试")
        // If loading fails, only an error is shown, and scanningEnabled and the other states keep
        // their values.
        return
    }
    val content = detectQrFromBitmap(bitmap)
    if (!content.isNullOrBlank())
        handleQrContent(content, context, scope, onOpenUser, onOpenChat, onBack) {
            groupPreview.value = it; showGroupPreview.value = true
        }
    else {
        capturedBitmap.value = bitmap; showFullScreenAnalysis.value = true
        // Scanning is switched off while the analysis view is open, and analysisSource records
        // "album" so this case can be told apart from the "camera" frames.
        analysisSource.value = "album"; scanningEnabled.value = false
    }
}
