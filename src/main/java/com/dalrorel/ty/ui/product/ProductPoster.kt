/*
 * Builds a poster bitmap for a product. On success it stores the bitmap and opens the poster
 * sheet; otherwise it shows an error notification and leaves both states unchanged.
 */
package com.dalrorel.ty.ui.product

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.Product
import com.dalrorel.ty.share.CommercePosterGenerator
import com.dalrorel.ty.utils.NotificationManager

/**
 * 创建商品海报
 */
suspend fun createProductPoster(
    product: Product,
    posterBitmap: MutableState<Bitmap?>,
    showPosterSheet: MutableState<Boolean>
) {
    // 生成海报
    val bitmap = CommercePosterGenerator.generateProductPoster(product)
    if (bitmap != null) {
        posterBitmap.value = bitmap
        showPosterSheet.value = true
    } else {
        NotificationManager.showError("生成失败", "无法生成商品海报")
    }
}
