/*
 * Loads a picked image, reads a QR code from it, and passes the payload to handleMerchantVerify.
 * That function's three callbacks store the verify result (and open the result sheet), set the
 * verifying flag and set the scanning flag.
 */
package com.dalrorel.ty.ui.profile

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.dalrorel.ty.utils.NotificationManager

internal suspend fun merchantVerifyPickImage(
    context: Context,
    uri: Uri,
    verifyResult: MutableState<MerchantVerifyResult>,
    showResultSheet: MutableState<Boolean>,
    isVerifying: MutableState<Boolean>,
    scanningEnabled: MutableState<Boolean>
) {
    val bitmap = loadBitmap(context, uri)
    if (bitmap == null) {
        NotificationManager.showError("无法读取图片", "请重试")
        return
    }
    val content = detectQrFromBitmap(bitmap)
    if (!content.isNullOrBlank())
        handleMerchantVerify(content, { verifyResult.value = it; showResultSheet.value = true },
            { isVerifying.value = it }, { scanningEnabled.value = it })
    else {
        NotificationManager.showError("未识别到核销码", "请重新选择图片")
        // Scanning is turned back on only here, while a failed image load returns without changing
        // it.
        scanningEnabled.value = true
    }
}
