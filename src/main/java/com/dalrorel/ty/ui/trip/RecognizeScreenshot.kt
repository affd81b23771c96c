/*
 * Runs parseScreenshot on the picked image and, inside its callback, writes the outcome into the
 * Compose states the import sheet reads, so the sheet's stage, texts and draft all change from
 * that one callback.
 */
package com.dalrorel.ty.ui.trip

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.TripPlanShareDraft
import com.dalrorel.ty.utils.NotificationManager

// Recognizes places in a picked screenshot and moves the import sheet to review, or back to input on error.
internal suspend fun recognizeScreenshot(
    context: Context,
    uri: Uri,
    stage: MutableState<TripImportStage>,
    isScreenshotRecognizing: MutableState<Boolean>,
    errorText: MutableState<String>,
    screenshotPreviewUri: MutableState<Uri?>,
    screenshotStatusText: MutableState<String>,
    reviewTab: MutableState<TripImportReviewTab>,
    draft: MutableState<TripPlanShareDraft>
) {
    // Both branches set isScreenshotRecognizing to false, so the busy state ends on failure and
    // success alike.
    parseScreenshot(context, uri) { result, error ->
        if (error != null) {
            // On error the preview URI and draft are left as they were; only the stage, flag and
            // error text change, plus a notification.
            stage.value = TripImportStage.Input
            isScreenshotRecognizing.value = false
            errorText.value = error
            NotificationManager.showError("截图识别失败", error)
        } else {
            screenshotPreviewUri.value = uri
            // A null result or null places list counts as zero and picks the fallback text; three
            // places picks the completion text.
            screenshotStatusText.value = if ((result?.places?.size ?: 0) > 0) "识别完成，可核对地点" else "暂未识别到有效地点，可手动补充"
            reviewTab.value = TripImportReviewTab.Places
            // A null result without an error keeps the current draft instead of clearing it.
            draft.value = result ?: draft.value
            stage.value = TripImportStage.Review
            isScreenshotRecognizing.value = false
        }
    }
}
