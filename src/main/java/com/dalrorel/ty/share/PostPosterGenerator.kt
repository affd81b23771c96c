/*
 * Renders a share poster for a post into one bitmap, off the main thread. The cover and author
 * avatar are fetched first and the post text is measured, so every vertical position, and with it
 * the bitmap height, is known before drawing begins. Drawing runs top to bottom: a grey
 * background, then a white rounded card with cover, avatar, name, text, date and
 * like/comment/share counts, then an app icon, app name and QR code below the card. Images that
 * fail to load are skipped rather than failing the poster.
 */
package com.dalrorel.ty.share

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

import androidx.core.content.ContextCompat
import androidx.core.graphics.createBitmap
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.graphics.set
import androidx.core.graphics.toColorInt

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.dalrorel.ty.R
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.utils.AvatarUrlHelper

import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PostPosterGenerator {

    /**
     * Builds the poster on Dispatchers.Default; the image loads switch to IO themselves. All sizes
     * are design units times a fixed density of 2, so the width is always 750 px. With those
     * values, cardMargin is 32, cardPadding 32, avatarSize 64 and contentWidth 686. textWidth is
     * 686 - 64 = 622 px, and the text starts at x = 64.
     */
    suspend fun generatePostPoster(
        context: Context,
        post: Post,
        coverUrl: String? = null
    ): Bitmap = withContext(Dispatchers.Default) {
        val density = 2f
        val posterWidth = (375 * density).toInt()
        val cardMargin = 16f * density
        val cardTop = 20f * density
        val cardPadding = 16f * density
        val avatarSize = 32f * density
        val contentWidth = posterWidth - cardMargin * 2
        val textX = cardMargin + cardPadding
        val textWidth = (contentWidth - avatarSize).toInt()
        val actionBarHeight = 20f * density
        val timeHeight = 6f * density

        // 预加载图片
        val coverBitmap = loadBitmapFromUrl(coverUrl ?: resolvePostCoverUrl(post))
        // Both loads return null on a blank URL or any failure; the drawing code below checks each
        // bitmap for null and leaves that element out.
        val avatarBitmap = loadBitmapFromUrl(AvatarUrlHelper.optimized(post.authorAvatar, 256))

        // 计算文本高度
        val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 16f * density
        }
        val contentLayout = buildStaticLayout(post.content, textPaint, textWidth, 4f * density)
        // An empty or very short text still reserves 40 px, so the date line does not move up into
        // the avatar area.
        val contentHeight = maxOf(contentLayout.height.toFloat(), 20f * density)

        // 计算封面高度
        val coverHeight = if (coverBitmap != null) {
            val maxHeight = contentWidth * 4f / 3f
            val imageAspectRatio = coverBitmap.width.toFloat() / coverBitmap.height.toFloat()
            if (imageAspectRatio < 0.75f) maxHeight else minOf(contentWidth.toFloat() / imageAspectRatio, maxHeight)
        } else 0f

        // 布局计算
        val avatarTop = 30f * density + coverHeight
        val contentTop = avatarTop + avatarSize + 16f * density
        val timeTop = contentTop + contentHeight + 16f * density
        val actionBarTop = timeTop + timeHeight
        val qrCodeSize = 150f * density
        val cardBottom = actionBarTop + cardPadding + actionBarHeight
        val totalHeight = (cardBottom + cardPadding + qrCodeSize).toInt()
        val posterHeight = totalHeight

        // 创建画布
        val bitmap = Bitmap.createBitmap(posterWidth, posterHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // 背景
        canvas.drawColor("#F2F2F7".toColorInt())

        // 卡片
        val cardRect = RectF(cardMargin, cardTop, cardMargin + contentWidth, cardBottom)
        val cardPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
        // cardPadding also serves as the card's corner radius, 32 px.
        canvas.drawRoundRect(cardRect, cardPadding, cardPadding, cardPaint)

        // 封面图
        if (coverBitmap != null) {
            val coverRect = RectF(cardRect.left, cardRect.top, cardRect.left + contentWidth, cardRect.top + coverHeight)
            // The cover is cropped to exactly the card width and computed cover height, so drawing
            // it into coverRect does not distort it.
            val cropped = cropBitmapToAspectFill(coverBitmap, contentWidth.toInt(), coverHeight.toInt())
            // The clip rounds all four corners of the cover with the card's radius. save/restore
            // removes the clip before the next element is drawn.
            val path = Path().apply { addRoundRect(coverRect, cardPadding, cardPadding, Path.Direction.CW) }
            canvas.save()
            canvas.clipPath(path)
            canvas.drawBitmap(cropped, null, Rect(coverRect.left.toInt(), coverRect.top.toInt(), coverRect.right.toInt(), coverRect.bottom.toInt()), Paint(Paint.ANTI_ALIAS_FLAG))
            canvas.restore()
        }

        // 头像
        val avatarLeft = cardRect.left + cardPadding
        val avatarTopEnd = avatarTop
        val avatarRect = RectF(avatarLeft, avatarTopEnd, avatarLeft + avatarSize, avatarTopEnd + avatarSize)
        val avatarBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = "#E5E5EA".toColorInt() }
        // The grey circle is drawn first, so a placeholder shows when the avatar failed to load.
        canvas.drawOval(avatarRect, avatarBgPaint)
        if (avatarBitmap != null) {
            val cropped = cropBitmapToAspectFill(avatarBitmap, avatarSize.toInt(), avatarSize.toInt())
            val path = Path().apply { addOval(avatarRect, Path.Direction.CW) }
            canvas.save()
            canvas.clipPath(path)
            canvas.drawBitmap(cropped, null, Rect(avatarRect.left.toInt(), avatarRect.top.toInt(), avatarRect.right.toInt(), avatarRect.bottom.toInt()), Paint(Paint.ANTI_ALIAS_FLAG))
            canvas.restore()
        }

        // 用户名
        val namePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 16f * density
            this.typeface = Typeface.DEFAULT_BOLD
        }
        // The name's baseline sits 40 px below the avatar top, level with the avatar's lower part.
        // It starts 24 px to the right of the avatar, at x = 152.
        canvas.drawText(post.authorName, avatarLeft + avatarSize + 12f * density, avatarTopEnd + 20f * density, namePaint)

        // 内容
        canvas.save()
        // A StaticLayout draws from its own origin, so the canvas is shifted to the text block.
        // restore undoes the shift for later drawing.
        canvas.translate(textX, contentTop)
        contentLayout.draw(canvas)
        canvas.restore()

        // 时间
        val timePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = "#8E8E93".toColorInt()
            textSize = 12f * density
        }
        val formattedTime = formatPosterTime(post.createTime)
        canvas.drawText(formattedTime, textX, timeTop + 12f * density, timePaint)

        // 点赞、评论、分享图标 + 数量
        val rightSpacing = 8f * density
        val commentCount = post.commentCount
        val smallIconSize = 16f * density
        val smallColor = "#8E8E93".toColorInt()
        val smallPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = smallColor
            textSize = 12f * density
        }

        val likeText = post.likeCount.toString()
        val commentText = commentCount.toString()
        val shareText = post.shareCount.toString()

        // 计算整体宽度
        val likeTextWidth = smallPaint.measureText(likeText)
        val commentTextWidth = smallPaint.measureText(commentText)
        val shareTextWidth = smallPaint.measureText(shareText)
        val likeGroupWidth = smallIconSize + rightSpacing + likeTextWidth
        val commentGroupWidth = smallIconSize + rightSpacing + commentTextWidth
        val shareGroupWidth = smallIconSize + rightSpacing + shareTextWidth
        // The three icon-plus-count groups are right-aligned to the card's inner edge. Example:
        // with each count 10 px wide, a group is 32 + 16 + 10 = 58 px. The total is 3 * 58 + 2 *
        // 16 = 206 px, and rightStartX = 718 - 32 - 206 = 480.
        val totalOpWidth = likeGroupWidth + rightSpacing + commentGroupWidth + rightSpacing + shareGroupWidth
        val rightStartX = cardRect.right - cardPadding - totalOpWidth

        val opCenterY = actionBarTop + actionBarHeight / 2f
        val smallIconPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        // Icons and count text share one vertical centre, the middle of the 40 px action bar.
        val textBaseline = centeredBaseline(smallPaint, opCenterY)
        val smallIconTop = opCenterY - smallIconSize / 2f
        val smallIconSizeInt = smallIconSize.toInt()
        val likeBitmap = loadTintedVectorBitmap(context, R.drawable.ic_heart_off, smallIconSizeInt, smallColor)
        val commentBitmap = loadTintedVectorBitmap(context, R.drawable.ic_comment, smallIconSizeInt, smallColor)
        val shareBitmap = loadTintedVectorBitmap(context, R.drawable.ic_share, smallIconSizeInt, smallColor)

        // 点赞图标 + 数量
        if (likeBitmap != null) {
            canvas.drawBitmap(likeBitmap, rightStartX, smallIconTop, smallIconPaint)
        }
        // Each following group starts after the previous text width plus one spacing. This repeats
        // the sum used for totalOpWidth, so the last text ends at the card's inner edge.
        val likeTextX = rightStartX + smallIconSize + rightSpacing
        canvas.drawText(likeText, likeTextX, textBaseline, smallPaint)

        // 评论图标 + 数量
        val commentOffset = likeTextX + likeTextWidth + rightSpacing
        if (commentBitmap != null) {
            canvas.drawBitmap(commentBitmap, commentOffset, smallIconTop, smallIconPaint)
        }
        val commentTextX = commentOffset + smallIconSize + rightSpacing
        canvas.drawText(commentText, commentTextX, textBaseline, smallPaint)

        // 分享图标 + 数量
        val shareOffset = commentTextX + commentTextWidth + rightSpacing
        if (shareBitmap != null) {
            canvas.drawBitmap(shareBitmap, shareOffset, smallIconTop, smallIconPaint)
        }
        val shareTextX = shareOffset + smallIconSize + rightSpacing
        canvas.drawText(shareText, shareTextX, textBaseline, smallPaint)

        // 二维码区域
        val qrSectionTop = cardRect.bottom
        val iconSize = 48f * density
        val appIconBitmap = loadBitmapFromDrawable(context, R.drawable.ic_dalrorel_app_icon, iconSize.toInt())
        // The QR code is requested at 120 px. Its placement below uses the returned bitmap's real
        // width and height, which come from the encoded matrix.
        val qrBitmap = generateQrCodeBitmap("https://www.sharehub.example/post/${post.id}", (60f * density).toInt())

        // 应用图标
        val leftMargin = 36f * density
        // Despite the name, this is the vertical centre of the QR section. The icon, the app name
        // and the QR code are all centred on it.
        val qrIconTop = qrSectionTop + qrCodeSize / 2f
        if (appIconBitmap != null) {
            val appIconRect = RectF(leftMargin, qrIconTop - iconSize / 2f, leftMargin + iconSize, qrIconTop + iconSize / 2f)
            drawRoundedBitmap(canvas, appIconBitmap, appIconRect, 10f * density)
        }

        // 应用名称文字
        val appNamePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 12f * density
            this.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }
        val appNameText = "云享App"
        val appNameX = leftMargin + iconSize + 8f * density
        val appNameBaseline = centeredBaseline(appNamePaint, qrIconTop)
        canvas.drawText(appNameText, appNameX, appNameBaseline, appNamePaint)

        // 二维码
        if (qrBitmap != null) {
            // The QR code is right-aligned with the same 72 px margin the icon uses on the left.
            val qrCodeLeft = posterWidth - leftMargin - qrBitmap.width
            val qrCodeTop = qrIconTop - qrBitmap.height / 2f
            canvas.drawBitmap(qrBitmap, qrCodeLeft, qrCodeTop, Paint(Paint.ANTI_ALIAS_FLAG))

            // "扫码查看" 文字
            val scanTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = smallColor
                textSize = 10f * density
            }
            val scanText = "扫码查看"
            val scanTextWidth = scanTextPaint.measureText(scanText)
            val scanTextX = qrCodeLeft + (qrBitmap.width - scanTextWidth) / 2f
            val scanTextY = qrCodeTop + qrBitmap.height + 5f * density
            // Subtracting the negative ascent turns the top-of-text position scanTextY into a
            // baseline, so the caption sits 10 px below the QR code.
            canvas.drawText(scanText, scanTextX, scanTextY - scanTextPaint.fontMetrics.ascent, scanTextPaint)
        }

        bitmap
    }

    // ==================== Helpers ====================

    suspend fun loadBitmapFromUrl(url: String?): Bitmap? {
        if (url.isNullOrBlank()) return null
        return withContext(Dispatchers.IO) {
            try {
                URL(url).openStream().use { stream -> BitmapFactory.decodeStream(stream) }
            } catch (_: Exception) { null }
        }
    }

    /**
     * Left-aligned wrapping at the given width, with lineSpacing added as extra pixels between
     * lines and a multiplier of 1. Font padding is left out, so the height is just the lines
     * themselves.
     */
    private fun buildStaticLayout(
        text: String, textPaint: TextPaint, width: Int, lineSpacing: Float
    ): StaticLayout {
        return StaticLayout.Builder.obtain(text, 0, text.length, textPaint, width)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(lineSpacing, 1f)
            .setIncludePad(false)
            .build()
    }

    /**
     * Centre-crops the source to the target aspect ratio, then scales it to the exact target size.
     * Example: source 1000x500 and target 100x100 give srcAspect 2, which is greater than 1. That
     * yields a crop of 500x500 starting at x = 250, y = 0, which is then scaled down to 100x100.
     */
    private fun cropBitmapToAspectFill(source: Bitmap, targetWidth: Int, targetHeight: Int): Bitmap {
        val srcAspect = source.width.toFloat() / source.height
        val targetAspect = targetWidth.toFloat() / targetHeight
        val (cropW, cropH) = if (srcAspect > targetAspect) {
            Pair((source.height * targetAspect).toInt(), source.height)
        } else {
            Pair(source.width, (source.width / targetAspect).toInt())
        }
        val x = (source.width - cropW) / 2
        val y = (source.height - cropH) / 2
        val cropped = Bitmap.createBitmap(source, x, y, cropW, cropH)
        return Bitmap.createScaledBitmap(cropped, targetWidth, targetHeight, true)
    }

    /**
     * Renders the drawable stretched to a square of sizePx with its own colours. Returns null only
     * when the resource yields no drawable.
     */
    private fun loadBitmapFromDrawable(context: Context, resId: Int, sizePx: Int): Bitmap? {
        val drawable = ContextCompat.getDrawable(context, resId) ?: return null
        return createBitmap(sizePx, sizePx).also { bmp ->
            drawable.setBounds(0, 0, sizePx, sizePx)
            drawable.draw(Canvas(bmp))
        }
    }

    private fun loadTintedVectorBitmap(context: Context, resId: Int, sizePx: Int, color: Int): Bitmap? {
        val source = ContextCompat.getDrawable(context, resId) ?: return null
        // mutate keeps the tint from spreading to other drawables that share this resource's
        // state.
        val drawable = DrawableCompat.wrap(source.mutate())
        DrawableCompat.setTint(drawable, color)
        return createBitmap(sizePx, sizePx).also { bmp ->
            drawable.setBounds(0, 0, sizePx, sizePx)
            drawable.draw(Canvas(bmp))
        }
    }

    /**
     * Scales the whole bitmap into rect and clips it to rounded corners. save/restore keeps the
     * clip from affecting later drawing.
     */
    private fun drawRoundedBitmap(canvas: Canvas, bitmap: Bitmap, rect: RectF, radius: Float) {
        val path = Path().apply { addRoundRect(rect, radius, radius, Path.Direction.CW) }
        canvas.save()
        canvas.clipPath(path)
        canvas.drawBitmap(bitmap, null, rect, Paint(Paint.ANTI_ALIAS_FLAG))
        canvas.restore()
    }

    /**
     * Ascent is negative and descent positive, so this moves the baseline down by half the glyph
     * box. Example: ascent -22 and descent 6 put the baseline at centerY + 8, which centres the
     * text on centerY.
     */
    private fun centeredBaseline(paint: Paint, centerY: Float): Float {
        val metrics = paint.fontMetrics
        return centerY - (metrics.ascent + metrics.descent) / 2f
    }

    private fun generateQrCodeBitmap(content: String, sizePx: Int): Bitmap? {
        return try {
            // A margin of 1 keeps a one-module quiet zone around the code.
            val hints = mapOf(EncodeHintType.MARGIN to 1)
            val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
            val width = matrix.width
            val height = matrix.height
            val bitmap = createBitmap(width, height)
            // Copies the matrix pixel by pixel: set modules become black and all others white. The
            // result is opaque.
            for (x in 0 until width) {
                for (y in 0 until height) {
                    bitmap[x, y] = if (matrix[x, y]) Color.BLACK else Color.WHITE
                }
            }
            bitmap
        } catch (_: Exception) { null }
    }

    // Timestamps below 10^12 are treated as seconds
    private fun formatPosterTime(timestamp: Long): String {
        // Only month and day are shown, formatted with the default locale and time zone. The year
        // and time of day are dropped.
        val ts = if (timestamp < 1000000000000L) timestamp * 1000 else timestamp
        val date = java.util.Date(ts)
        return java.text.SimpleDateFormat("MM-dd", java.util.Locale.getDefault()).format(date)
    }
}
