/*
 * Builds a share poster by adding a white footer below a snapshot bitmap. The footer carries a QR
 * code for the share URL on its right and two text lines on its left. composePoster does all the
 * drawing, generateQrCodeBitmap turns a ZXing bit matrix into pixels, and drawTextFromTop places
 * text by its top edge. Footer height scales with the snapshot width, while QR and text sizes
 * scale with display density.
 */
package com.dalrorel.ty.share

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

import kotlin.math.max
import kotlin.math.roundToInt

object TripPlanSharePosterGenerator {

    fun composePoster(
        context: Context,
        snapshot: Bitmap,
        shareUrl: String
    ): Bitmap? {
        // createBitmap rejects zero sizes, so an empty snapshot returns null before any
        // allocation.
        if (snapshot.width <= 0 || snapshot.height <= 0) return null
        val density = context.resources.displayMetrics.density
        // The footer is 34% of the width but at least 164 px. For example, width 1080 gives 367.2:
        // it is rounded to 367 for the bitmap height, but the float value is used when centring
        // the QR card.
        val footerHeight = max(164f, snapshot.width * 0.34f)
        val posterWidth = snapshot.width
        val posterHeight = snapshot.height + footerHeight.roundToInt()

        val poster = Bitmap.createBitmap(posterWidth, posterHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(poster)

        // Draw snapshot content and a clean white footer.
        canvas.drawColor(Color.BLACK)
        // The snapshot is drawn unscaled at the origin, and it fills the top exactly because the
        // poster shares its width.
        canvas.drawBitmap(snapshot, 0f, 0f, null)
        val footerRect = RectF(
            0f,
            snapshot.height.toFloat(),
            posterWidth.toFloat(),
            posterHeight.toFloat()
        )
        val footerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
        }
        canvas.drawRect(footerRect, footerPaint)

        val brandPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF111111.toInt()
            textSize = 17f * density
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }
        val descPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF6B7280.toInt()
            textSize = 13f * density
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }

        // At density 3 the card is 282 px with 24 px padding, leaving 234 px of QR content;
        // coerceAtLeast keeps the encode size positive.
        val qrSize = (94f * density).roundToInt()
        val qrPadding = (8f * density).roundToInt()
        val qrContentSize = (qrSize - qrPadding * 2).coerceAtLeast(1)
        // If encoding fails, the poster is returned with a blank white footer: no QR card and no
        // text.
        val qrBitmap = generateQrCodeBitmap(shareUrl, qrContentSize) ?: return poster
        // The card sits 24 dp in from the right edge and is centred vertically in the footer. At
        // width 1080 and density 3 it spans x 726 to 1008.
        val qrRect = RectF(
            (posterWidth - qrSize - (24f * density).roundToInt()).toFloat(),
            footerRect.top + (footerHeight - qrSize) / 2f,
            (posterWidth - (24f * density).roundToInt()).toFloat(),
            footerRect.top + (footerHeight + qrSize) / 2f
        )
        val qrCardPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
        }
        // The card is filled and then stroked with the same 14 dp radius; 0x14000000 is black at
        // low alpha, giving a faint 1 dp outline.
        canvas.drawRoundRect(qrRect, 14f * density, 14f * density, qrCardPaint)
        val qrBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0x14000000
            style = Paint.Style.STROKE
            strokeWidth = 1f * density
        }
        canvas.drawRoundRect(qrRect, 14f * density, 14f * density, qrBorderPaint)
        // The QR bitmap is centred in the card, leaving qrPadding on each side because its size is
        // qrSize minus twice the padding.
        canvas.drawBitmap(
            qrBitmap,
            qrRect.left + (qrRect.width() - qrBitmap.width) / 2f,
            qrRect.top + (qrRect.height() - qrBitmap.height) / 2f,
            null
        )

        // Centre the two text lines vertically against the QR card.
        val brandMetrics = brandPaint.fontMetrics
        val descMetrics = descPaint.fontMetrics
        val brandHeight = brandMetrics.descent - brandMetrics.ascent
        val descHeight = descMetrics.descent - descMetrics.ascent
        val lineGap = density * 7f
        // The two lines plus a 7 dp gap form one block centred on the card's centre, and brandY is
        // the top of that block.
        val brandY = qrRect.centerY() - (brandHeight + lineGap + descHeight) / 2f
        val descY = brandY + brandHeight + lineGap

        // Both lines start 24 dp from the left edge and are neither measured nor wrapped.
        drawTextFromTop(canvas, "\u7279\u53cb", 24f * density, brandY, brandPaint)
        drawTextFromTop(canvas, "\u626b\u7801\u67e5\u770b\u884c\u7a0b \u00b7 \u4e00\u8d77\u627e\u642d\u5b50", 24f * density, descY, descPaint)

        return poster
    }

    private fun drawTextFromTop(canvas: Canvas, text: String, x: Float, topY: Float, paint: Paint) {
        // Ascent is negative, so subtracting it moves down from the top to the baseline; for
        // example, topY 100 and ascent -40 give baseline 140.
        val baselineY = topY - paint.fontMetrics.ascent
        canvas.drawText(text, x, baselineY, paint)
    }

    private fun generateQrCodeBitmap(content: String, size: Int): Bitmap? {
        return try {
            // MARGIN 1 asks ZXing for a one-module quiet zone instead of its wider default.
            val hints = mapOf(EncodeHintType.MARGIN to 1)
            val bitMatrix = QRCodeWriter().encode(
                content,
                BarcodeFormat.QR_CODE,
                size,
                size,
                hints
            )
            val qrBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            // Each pixel is set one at a time, so a 234 px code takes 54,756 setPixel calls.
            for (x in 0 until size) {
                for (y in 0 until size) {
                    qrBitmap.setPixel(
                        x,
                        y,
                        if (bitMatrix.get(x, y)) Color.BLACK else Color.WHITE
                    )
                }
            }
            qrBitmap
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Changes the passed drawable's bounds so that it renders stretched to exactly width by
     * height.
     */
    private fun drawableToBitmap(drawable: Drawable, width: Int, height: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, width, height)
        drawable.draw(canvas)
        return bitmap
    }
}
