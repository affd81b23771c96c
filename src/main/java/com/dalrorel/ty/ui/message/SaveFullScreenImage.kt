/*
 * A Context-receiver entry point that hands image saving, and its isSaving flag, to runSaveImage.
 */
package com.dalrorel.ty.ui.message

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun Context.saveFullScreenImage(
    imageUrl: String,
    isSaving: MutableState<Boolean>
) = runSaveImage(imageUrl, isSaving)
