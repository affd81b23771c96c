/*
 * Sends onError a fixed message asking for a clearer licence photo.
 */
package com.dalrorel.ty.ui.profile

internal class RecognizeImageErrorAction(
    private val onError: (String) -> Unit,
) {
    fun run() {
        onError("图片识别出现错误，请重新选择清晰的行驶证照片")
    }
}
