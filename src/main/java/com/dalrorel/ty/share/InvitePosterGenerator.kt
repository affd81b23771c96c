/*
 * Builds an invite poster off the main thread. It decodes a base image from assets, copies it into
 * a mutable bitmap, and renders a QR code for the invite link. The QR code is drawn centred
 * horizontally near the lower middle of the image. The poster is null when no base image decodes
 * or QR encoding fails.
 */
package com.dalrorel.ty.share

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object InvitePosterGenerator {
    suspend fun generateInvitePoster(
        context: Context,
        inviteCode: String,
        inviteCount: Int,
        verifiedCount: Int
    ): Bitmap? = withContext(Dispatchers.Default) {
        // The decoded asset is immutable, so a mutable ARGB_8888 copy is made for the canvas to
        // draw on.
        val baseImage = loadBaseImage(context) ?: return@withContext null
        val resultBitmap = baseImage.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(resultBitmap)

        // The QR side is the smaller of 25% of the width and 15% of the height. For 1080×1920 that
        // is min(270, 288) = 270, so qrX = (1080 − 270) / 2 = 405 and qrY = 1920 × 0.55 = 1056.
        val qrSize = minOf(resultBitmap.width * 0.25f, resultBitmap.height * 0.15f).roundToInt()
        val qrBitmap = generateQrCodeBitmap("https://www.invite-host.example/invite/$inviteCode", qrSize) ?: return@withContext null
        val qrX = ((resultBitmap.width - qrSize) / 2f).roundToInt().toFloat()
        val qrY = (resultBitmap.height * 0.55f).roundToInt().toFloat()

        val qrPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        canvas.drawBitmap(qrBitmap, qrX, qrY, qrPaint)

        return@withContext resultBitmap
    }

    private fun loadBaseImage(context: Context): Bitmap? {
        // Names are tried in order, and the first that opens and decodes wins.
        val candidates = listOf("dalrorel_invite.png", "invite.png")
        for (name in candidates) {
            try {
                context.assets.open(name).use { inputStream ->
                    val bitmap = BitmapFactory.decodeStream(inputStream)
                    if (bitmap != null) return bitmap
                }
            } catch (_: Exception) {
                // Try next candidate
            }
        }
        return null
    }

    private fun generateQrCodeBitmap(content: String, size: Int): Bitmap? {
        return try {
            // A margin of 1 keeps the quiet zone around the code to one module.
            val hints: Map<EncodeHintType, Any> = mapOf(EncodeHintType.MARGIN to 1)
            val writer = QRCodeWriter()
            val bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, size, size, hints)
            val width = bitMatrix.width
            val height = bitMatrix.height
            // The bitmap is sized from the matrix, because the encoder can return a matrix larger
            // than the requested size.
            val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            for (x in 0 until width) {
                for (y in 0 until height) {
                    bmp.setPixel(x, y, if (bitMatrix[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
                }
            }
            bmp
        } catch (_: Exception) {
            null
        }
    }
}
