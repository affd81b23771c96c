/*
 * Saves a video after permission is granted by passing all arguments straight to runSaveVideo.
 */
package com.dalrorel.ty.ui.message

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun saveVideoAfterPermission(context: Context, videoUrl: String, isSaving: MutableState<Boolean>) {
    runSaveVideo(context, videoUrl, isSaving)
}
