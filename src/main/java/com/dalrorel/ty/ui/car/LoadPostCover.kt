/*
 * Resolves the post's cover URL, fetches that image as a bitmap and stores it as the selected
 * frame, leaving all other selection state unchanged.
 */
package com.dalrorel.ty.ui.car

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.share.resolvePostCoverUrl

internal suspend fun loadPostCover(
    post: Post,
    context: Context,
    selectedFrame: MutableState<Bitmap?>
) {
    val coverUrl = resolvePostCoverUrl(post)
    val bitmap = loadBitmapFromUrl(context, coverUrl)
    selectedFrame.value = bitmap
}
