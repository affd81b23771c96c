/*
 * Helpers that turn Bitmaps and Views into new Bitmaps, with no shared state. blurBitmap clamps
 * the requested radius and hands the source to blurWithRenderScript, which allocates a same-size
 * ARGB_8888 bitmap. captureView draws a View's current content onto a fresh bitmap. Every path
 * catches exceptions and logs through println instead of rethrowing.
 */
package com.dalrorel.ty.ui.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.view.View

/**
 * 模糊效果工具类
 */
object BlurHelper {
    
    /**
     * 对Bitmap应用模糊（目前为占位实现）
     * @param bitmap 源图像
     * @param radius 模糊半径 (限制在1-25)
     * @return 处理后的Bitmap
     */
    fun blurBitmap(
        bitmap: Bitmap,
        radius: Float = 12f
    ): Bitmap {
        val output = Bitmap.createBitmap(
            bitmap.width, bitmap.height, 
            Bitmap.Config.ARGB_8888
        )
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // coerceIn keeps the radius within 1 to 25, so 40f becomes 25f and 0.5f becomes 1f.
            return blurWithRenderScript(bitmap, radius.coerceIn(1f, 25f))
        }
        
        return blurWithRenderScript(bitmap, radius.coerceIn(1f, 25f))
    }
    
    /**
     * 模糊的占位实现
     */
    private fun blurWithRenderScript(bitmap: Bitmap, radius: Float): Bitmap {
        // 返回与原图同尺寸的空白Bitmap作为占位，失败时返回原图
        try {
            val output = Bitmap.createBitmap(
                bitmap.width, bitmap.height,
                Bitmap.Config.ARGB_8888
            )
            
            return output
        } catch (e: Exception) {
            println("❌ [BlurHelper] 模糊失败: ${e.message}")
            // On failure the caller gets the unmodified source back, so this method never returns
            // null.
            return bitmap
        }
    }
    
    /**
     * 截图View层级，返回Bitmap
     */
    fun captureView(view: View): Bitmap? {
        return try {
            // createBitmap throws when width or height is 0, as for a view not yet laid out, and
            // the catch then returns null.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // The view and its children are drawn at their own size, starting from the bitmap's
            // top-left corner.
            view.draw(canvas)
            bitmap
        } catch (e: Exception) {
            println("❌ [BlurHelper] 截图失败: ${e.message}")
            null
        }
    }
}
