package com.dalrorel.ty.ui.publish

import android.graphics.Bitmap

/**
 * 封面选择器快照数据
 */
internal data class CoverPickerSnapshot(
    val coverBitmap: Bitmap?,
    val selectedIndex: Int,
    val isUsingCustomCover: Boolean,
    val customCoverBitmap: Bitmap?,
    val uploadedCoverUrl: String?
)
