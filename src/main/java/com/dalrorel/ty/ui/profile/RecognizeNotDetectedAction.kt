/*
 * Sends onError a fixed multi-line checklist, one bullet per condition, when no licence features
 * were detected.
 */
package com.dalrorel.ty.ui.profile

internal class RecognizeNotDetectedAction(
    private val onError: (String) -> Unit,
) {
    fun run() {
        onError(
            "未检测到行驶证特征，请确保：\n" +
                "• 上传的是清晰的行驶证照片\n" +
                "• 证件信息完整可见\n" +
                "• 光线充足，避免反光"
        )
    }
}
