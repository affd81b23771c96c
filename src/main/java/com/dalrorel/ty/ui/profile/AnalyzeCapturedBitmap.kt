/*
 * Routes a captured camera frame by whether a QR code can be read from it. A decoded payload goes
 * to handleQrContent, whose trailing callback stores a group preview and shows it. A frame with no
 * code is stored for full-screen analysis instead. Results leave only through the passed callbacks
 * and MutableState holders.
 */
package com.dalrorel.ty.ui.profile

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.GroupPreviewInfo
import com.dalrorel.ty.data.api.UnifiedMessageItem
import kotlinx.coroutines.CoroutineScope

internal suspend fun analyzeCapturedBitmap(
    bitmap: Bitmap,
    context: Context,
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
    val content = detectQrFromBitmap(bitmap)
    // A null or blank decode counts as no QR code, so a whitespace-only payload also falls back to
    // image analysis.
    if (!content.isNullOrBlank())
        handleQrContent(content, context, scope, onOpenUser, onOpenChat, onBack) {
            groupPreview.value = it; showGroupPreview.value = true
        }
    else {
        capturedBitmap.value = bitmap; showFullScreenAnalysis.value = true
        analysisSource.value = "camera"; scanningEnabled.value = false
    }
}
