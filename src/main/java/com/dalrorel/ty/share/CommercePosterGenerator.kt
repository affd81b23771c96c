/*
 * Turns a product or a group-buy item into a shareable poster bitmap. Each public entry point maps
 * its model into a PosterContent, derives the displayed and struck-through prices, and fetches a
 * mini program code from the API on the IO dispatcher. If that fetch fails, it falls back to a
 * locally encoded QR code. generatePoster then runs on the Default dispatcher in two passes. First
 * it adds up the card height from the measured image, title, subtitle and price sections and
 * allocates the bitmap. Then it draws those same sections in the same order, advancing a cursor by
 * the same amounts, so the two passes must stay in step.
 */
package com.dalrorel.ty.share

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
import android.text.TextUtils
import android.util.Base64

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.dalrorel.ty.R
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.GroupBuyProduct
import com.dalrorel.ty.data.api.Product

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 商品 / 拼团分享海报生成
 *
 * 版式自上而下:
 *  - 商品 / 门店大图
 *  - 商品名称(粗体黑色)
 *  - 副标题(门店名或亮点,灰色)
 *  - 价格(红色粗体)+ 划线原价
 *  - 底栏:App Logo + 品牌名 + 小程序码
 */
object CommercePosterGenerator {

    /**
     * Fixed canvas width in pixels; only the height varies with content.
     */
    private const val POSTER_WIDTH = 1125
    /**
     * Serves as the card's side margin, the text inset inside the card and the corner radius of
     * the card and image clip; the footer uses 2.25 times this as its inset.
     */
    private const val CARD_PADDING = 48f
    private const val CARD_TOP = 60f
    private const val SECTION_GAP = 60f
    private const val TITLE_FONT_SIZE = 54f
    private const val SUBTITLE_FONT_SIZE = 42f
    private const val PRICE_FONT_SIZE = 72f
    private const val PRICE_STRIKE_FONT_SIZE = 48f
    private const val ITEM_GAP = 36f
    /**
     * Band below the card that holds the logo, brand name and code, each centred vertically within
     * it.
     */
    private const val FOOTER_HEIGHT = 450f
    private const val LOGO_BOX_SIZE = 144f
    private const val LOGO_BRAND_GAP = 24f
    private const val QR_CODE_SIZE = 180f
    /**
     * The hint baseline sits this far below the code plus the hint text size. With the code frame
     * at footer top +135 to +315, the baseline lands at +399, which stays inside the 450 px
     * footer.
     */
    private const val QR_HINT_GAP = 54f

    /**
     * Normalised poster input. A null originalPrice means no strikethrough. miniProgramPath, or
     * webUrl when the path is blank, becomes the content of any fallback QR code.
     */
    private data class PosterContent(
        val title: String,
        val subtitle: String,
        val displayPrice: Double,
        val originalPrice: Double?,
        val miniProgramPath: String,
        val imageUrl: String?,
        val webUrl: String
    )

    /** 拉取 release 版小程序码,失败时回退为普通二维码 */
    private suspend fun loadProductMiniProgramCode(
        pid: Long,
        fallbackPath: String,
        fallbackWebUrl: String
    ): Bitmap? {
        /**
         * Any exception from the request becomes null, which extractMiniProgramCodeUrl turns into
         * a null URL and so into the fallback path.
         */
        val responseBody = withContext(Dispatchers.IO) {
            runCatching {
                DalrorelApplication.apiService.generateProductMiniProgramQrcodeRaw(pid, "release")
            }.getOrNull()
        }
        val codeUrl = extractMiniProgramCodeUrl(responseBody)
        /**
         * The fallback QR is 240 px and may itself be null if encoding fails; generatePoster then
         * tries once more at QR_CODE_SIZE.
         */
        return loadMiniProgramBitmap(codeUrl) ?: createQrCodeBitmap(
            fallbackPath.ifBlank { fallbackWebUrl },
            240
        )
    }

    /**
     * Same flow as the product variant, but keyed by gpid and calling the group-buy endpoint.
     */
    private suspend fun loadGroupBuyMiniProgramCode(
        gpid: Long,
        fallbackPath: String,
        fallbackWebUrl: String
    ): Bitmap? {
        val responseBody = withContext(Dispatchers.IO) {
            runCatching {
                DalrorelApplication.apiService.generateGroupBuyMiniProgramQrcodeRaw(gpid, "release")
            }.getOrNull()
        }
        val codeUrl = extractMiniProgramCodeUrl(responseBody)
        return loadMiniProgramBitmap(codeUrl) ?: createQrCodeBitmap(
            fallbackPath.ifBlank { fallbackWebUrl },
            240
        )
    }

    /**
     * Accepts three shapes: a data URI, an http(s) URL, or bare base64 text; anything not matching
     * the first two is decoded as base64.
     */
    private suspend fun loadMiniProgramBitmap(codeUrl: String?): Bitmap? {
        if (codeUrl.isNullOrBlank()) return null
        return when {
            // Only the part after the first comma is decoded. A data URI with no comma yields an
            // empty string, which decodeBase64Image rejects as null.
            codeUrl.startsWith("data:image", ignoreCase = true) ->
                decodeBase64Image(codeUrl.substringAfter(',', ""))

            codeUrl.startsWith("http://", ignoreCase = true) ||
                codeUrl.startsWith("https://", ignoreCase = true) ->
                PostPosterGenerator.loadBitmapFromUrl(codeUrl)

            else -> decodeBase64Image(codeUrl)
        }
    }

    /**
     * A malformed base64 string throws and is caught as null; bytes that are not an image make
     * BitmapFactory return null.
     */
    private fun decodeBase64Image(base64: String): Bitmap? {
        if (base64.isBlank()) return null
        return runCatching {
            val data = Base64.decode(base64, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(data, 0, data.size)
        }.getOrNull()
    }

    /**
     * Searches the response recursively for the first non-blank string. An object is tried by key
     * order first, then its data field, then its result field. An array uses only its first
     * element. For example, {"data":{"qrcode_url":"x"}} yields "x". Numbers and booleans yield
     * null.
     */
    private fun extractMiniProgramCodeUrl(element: JsonElement?): String? {
        if (element == null || element.isJsonNull) return null

        if (element.isJsonObject) {
            val obj = element.asJsonObject
            // 优先常见字段:qrcodeUrl / qrcode_url / qrCodeUrl
            (getString(obj, "qrcodeUrl") ?: getString(obj, "qrcode_url") ?: getString(obj, "qrCodeUrl"))
                ?.takeIf { it.isNotBlank() }?.let { return it }
            // 兼容双层包装
            extractMiniProgramCodeUrl(obj.get("data"))?.takeIf { it.isNotBlank() }?.let { return it }
            // Reached only when neither the direct keys nor the data branch produced a value.
            extractMiniProgramCodeUrl(obj.get("result"))?.takeIf { it.isNotBlank() }?.let { return it }
        }

        if (element.isJsonArray) {
            // An empty array gives null here, and the recursive call then returns null.
            val first = element.asJsonArray.takeIf { it.size() > 0 }?.get(0)
            return extractMiniProgramCodeUrl(first)
        }

        if (element.isJsonPrimitive && element.asJsonPrimitive.isString) {
            element.asString.takeIf { it.isNotBlank() }?.let { return it }
        }

        return null
    }

    /**
     * Yields a value only for string primitives, so a number or nested object under a key makes
     * the caller move on to the next key.
     */
    private fun getString(obj: JsonObject, key: String): String? {
        val value = obj.get(key) ?: return null
        return if (value.isJsonPrimitive && value.asJsonPrimitive.isString) value.asString else null
    }

    /** 商品分享海报 -> 本地 Bitmap */
    suspend fun generateProductPoster(product: Product): Bitmap {
        // Price rule: a positive stock price overrides product.price as the selling price. A
        // positive car_price below that becomes the displayed price, and the selling price is then
        // struck through.
        val imgpack = product.imgpack
        val stockPrice = product.stock?.price ?: 0.0
        val sellingPrice = if (stockPrice > 0) stockPrice else product.price
        // car_price from the stock takes precedence over the product's own value. For example,
        // with price 99, no stock price and car_price 79, the poster shows 79 with 99 struck
        // through. With car_price 0 or 120, it shows only 99.
        val carPriceValue = product.stock?.car_price ?: product.car_price ?: 0.0
        val displayPrice = if (carPriceValue > 0 && carPriceValue < sellingPrice) carPriceValue else sellingPrice
        val originalPriceForDisplay = if (carPriceValue > 0 && carPriceValue < sellingPrice) sellingPrice else null

        val content = PosterContent(
            title = product.pname,
            subtitle = product.subtxt.orEmpty(),
            displayPrice = displayPrice,
            originalPrice = originalPriceForDisplay,
            miniProgramPath = "pages/shop/detail?pid=${product.pid}",
            imageUrl = imgpack?.firstOrNull()?.src ?: product.imgsrc ?: product.stock?.imgsrc,
            webUrl = "https://www.mall.example/product/${product.pid}"
        )

        // The mini program code is fetched before drawing starts, so drawing waits on the network
        // call.
        val codeBitmap = loadProductMiniProgramCode(product.pid.toLong(), content.miniProgramPath, content.webUrl)
        return generatePoster(content, codeBitmap)
    }
    /** 拼团商品海报 -> 本地 Bitmap */
    suspend fun generateGroupBuyPoster(product: GroupBuyProduct): Bitmap {
        // Subtitle falls back to a fixed label when there is no merchant name. The original price
        // is kept only when it is positive and above the group price.
        val content = PosterContent(
            title = product.gname,
            subtitle = product.merchant?.mname ?: "精选团购",
            displayPrice = product.groupPrice,
            originalPrice = if (product.originalPrice > product.groupPrice && product.originalPrice > 0) {
                product.originalPrice
            } else {
                null
            },
            miniProgramPath = "pages/groupbuy/detail?gpid=${product.gpid}",
            imageUrl = product.imgsrc ?: product.imgpack?.firstOrNull()?.src,
            webUrl = "https://www.mall.example/groupbuy/${product.gpid}"
        )

        // The code is resolved here and passed in, so generatePoster only builds its own QR when
        // this returns null.
        val codeBitmap = loadGroupBuyMiniProgramCode(product.gpid.toLong(), content.miniProgramPath, content.webUrl)
        return generatePoster(content, codeBitmap)
    }

    /** 通用海报绘制 */
    private suspend fun generatePoster(content: PosterContent, miniProgramCode: Bitmap?): Bitmap =
        withContext(Dispatchers.Default) {
            // When no image loads, the image area collapses to zero height and only its trailing
            // gap remains.
            val mainImage = PostPosterGenerator.loadBitmapFromUrl(content.imageUrl)

            // 1125 - 2 × 48 = 1029 px card width.
            val innerWidth = POSTER_WIDTH - CARD_PADDING * 2

            // 标题排版
            val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.BLACK
                textSize = TITLE_FONT_SIZE
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            }
            // Wraps at 1029 - 96 = 933 px with no line limit, so a long title makes the poster
            // taller rather than being cut off.
            val titleLayout = buildStaticLayout(
                text = content.title,
                paint = titlePaint,
                width = (innerWidth - CARD_PADDING * 2).toInt(),
                lineSpacing = 12f
            )
            // At least 60 px is reserved, so an empty title still leaves a title row.
            val titleTextHeight = maxOf(titleLayout.height.toFloat(), 60f)

            // 副标题
            val subtitleHeight = if (content.subtitle.isNotBlank()) 60f else 0f

            // 主图(最高为 3:4 竖图,更宽的图按原比例)
            val imageHeight = if (mainImage != null) {
                // Height follows the image aspect ratio, capped at a 3:4 portrait (1372 px). A
                // 1000×1000 image gives 1029 px, a 2000×1000 image gives 514.5 px, and a 1000×2000
                // image (aspect 0.5) hits the cap and is centre-cropped.
                val cap = innerWidth * 4 / 3f
                val aspect = mainImage.width.toFloat() / mainImage.height
                if (aspect >= 0.75f) minOf(innerWidth / aspect, cap) else cap
            } else 0f

            // 价格行
            val priceLineHeight = PRICE_FONT_SIZE * 1.25f

            // 组装高度
            var cardBottom = CARD_TOP
            // 图片区
            cardBottom += imageHeight + SECTION_GAP
            // 标题
            cardBottom += titleTextHeight + 24f
            // 副标题
            cardBottom += subtitleHeight + ITEM_GAP
            // 价格行
            cardBottom += priceLineHeight + SECTION_GAP
            // 底部间距
            cardBottom += SECTION_GAP

            // Card bottom plus a 48 px gap plus the 450 px footer; the drawing below must advance
            // by exactly the same increments used in this sum.
            val totalHeight = (cardBottom + CARD_PADDING + FOOTER_HEIGHT).toInt()
            val poster = Bitmap.createBitmap(POSTER_WIDTH, totalHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(poster)
            // Light grey page background that shows around the white card and behind the footer.
            canvas.drawColor(Color.parseColor("#F2F2F7"))

            // 白色卡片
            val cardRect = RectF(CARD_PADDING, CARD_TOP, CARD_PADDING + innerWidth, cardBottom)
            val cardPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
            }
            // Card corner radius equals CARD_PADDING.
            canvas.drawRoundRect(cardRect, CARD_PADDING, CARD_PADDING, cardPaint)

            // 主图
            var currentY = cardRect.top
            // The image clip uses the same 48 px radius as the card, so its top corners follow the
            // card's rounded top.
            if (mainImage != null && imageHeight > 0f) {
                val imageRect = RectF(cardRect.left, currentY, cardRect.left + innerWidth, currentY + imageHeight)
                // The image is pre-cropped to the exact target size, so the draw below scales it
                // 1:1 without distortion.
                val cropped = cropBitmapToAspectFill(mainImage, imageRect.width().toInt(), imageRect.height().toInt())
                val imagePath = Path().apply {
                    addRoundRect(imageRect, CARD_PADDING, CARD_PADDING, Path.Direction.CW)
                }
                // The clip is saved and restored so later text and footer drawing are not clipped
                // to the image.
                val save = canvas.save()
                canvas.clipPath(imagePath)
                canvas.drawBitmap(
                    cropped,
                    null,
                    Rect(imageRect.left.toInt(), imageRect.top.toInt(), imageRect.right.toInt(), imageRect.bottom.toInt()),
                    Paint(Paint.ANTI_ALIAS_FLAG)
                )
                canvas.restoreToCount(save)
                currentY += imageHeight + SECTION_GAP
            } else {
                // This matches the height sum, where imageHeight is 0 but SECTION_GAP is still
                // added.
                currentY += SECTION_GAP
            }

            // 商品标题
            val titleSave = canvas.save()
            // StaticLayout draws at the origin, so the canvas is translated to the text position
            // and restored afterwards.
            canvas.translate(cardRect.left + CARD_PADDING, currentY)
            titleLayout.draw(canvas)
            canvas.restoreToCount(titleSave)
            // Must equal the title increment used when sizing the card.
            currentY += titleTextHeight + 24f

            // 副标题
            if (content.subtitle.isNotBlank()) {
                val subtitlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.parseColor("#8E8E93")
                    textSize = SUBTITLE_FONT_SIZE
                }
                // Limited to one line of 933 px, with an ellipsis at the end, to fit the fixed 60
                // px row.
                val subtitleText = TextUtils.ellipsize(
                    content.subtitle,
                    subtitlePaint,
                    innerWidth - CARD_PADDING * 2,
                    TextUtils.TruncateAt.END
                ).toString()
                // Baseline at currentY plus the font size places the text roughly at the top of
                // its row.
                canvas.drawText(subtitleText, cardRect.left + CARD_PADDING, currentY + SUBTITLE_FONT_SIZE, subtitlePaint)
            }
            // Advances even for a blank subtitle (adding only ITEM_GAP), matching the height sum.
            currentY += subtitleHeight + ITEM_GAP

            // 价格行:红色大号 + 划线原价
            val cardInnerLeft = cardRect.left + CARD_PADDING
            // A null original price counts as 0, so the strikethrough appears only when the
            // original price exceeds the displayed one.
            if ((content.originalPrice ?: 0.0) > content.displayPrice) {
                // 有划线原价的场景:红色主价 + 灰色划线原价
                // 主价红色
                val mainPriceText = "\u00a5${formatPrice(content.displayPrice)}"
                val mainPricePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.parseColor("#FF3B30")
                    textSize = PRICE_FONT_SIZE
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                }
                canvas.drawText(mainPriceText, cardInnerLeft, currentY + PRICE_FONT_SIZE, mainPricePaint)

                // 划线原价灰色
                val strikeText = "\u00a5${formatPrice(content.originalPrice ?: 0.0)}"
                val strikePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.parseColor("#8E8E93")
                    textSize = PRICE_STRIKE_FONT_SIZE
                }
                // The struck price starts 36 px after the measured width of the main price,
                // sharing its baseline.
                val strikeX = cardInnerLeft + mainPricePaint.measureText(mainPriceText) + ITEM_GAP
                canvas.drawText(strikeText, strikeX, currentY + PRICE_FONT_SIZE, strikePaint)

                // 划线
                val lineY = currentY + PRICE_FONT_SIZE + strikePaint.fontMetrics.ascent * 0.45f
                val lineEnd = strikeX + strikePaint.measureText(strikeText)
                canvas.drawLine(
                    strikeX,
                    lineY,
                    lineEnd,
                    lineY,
                    Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = Color.parseColor("#8E8E93")
                        // 48 × 0.075 = 3.6 px stroke.
                        strokeWidth = PRICE_STRIKE_FONT_SIZE * 0.075f
                    }
                )
            } else {
                // 单价红色,无划线
                val mainPriceText = "\u00a5${formatPrice(content.displayPrice)}"
                val priceOnlyPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.parseColor("#FF3B30")
                    textSize = PRICE_FONT_SIZE
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                }
                canvas.drawText(mainPriceText, cardInnerLeft, currentY + PRICE_FONT_SIZE, priceOnlyPaint)
            }

            // 底栏
            val footerRect = RectF(
                CARD_PADDING * 2.25f,
                cardRect.bottom,
                POSTER_WIDTH - CARD_PADDING * 2.25f,
                cardRect.bottom + FOOTER_HEIGHT
            )
            val logoSize = LOGO_BOX_SIZE
            // The footer is inset 108 px on each side, spanning x from 108 to 1017, wider than the
            // card's text inset.
            val logoLeft = footerRect.left
            // (450 - 144) / 2 = 153 px below the footer top, which centres the logo.
            val logoTop = footerRect.top + (FOOTER_HEIGHT - logoSize) / 2f

            // Logo
            val logoBitmap = loadAppLogoBitmap(logoSize.toInt())
            val logoRect = RectF(logoLeft, logoTop, logoLeft + logoSize, logoTop + logoSize)
            // No logo is drawn if the drawable cannot be loaded, but the brand text keeps its
            // position to the right of the logo box.
            if (logoBitmap != null) {
                drawRoundedBitmap(canvas, logoBitmap, logoRect, 30f)
            }

            // 品牌名
            val brandPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.BLACK
                textSize = 36f
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            }
            // Centres the brand text vertically on the footer's middle line.
            val brandBaseline = centeredBaseline(brandPaint, footerRect.centerY())
            canvas.drawText("示例App", logoRect.right + LOGO_BRAND_GAP, brandBaseline, brandPaint)
            // 小程序码:优先用后端生成的小程序码,缺失时回退普通二维码
            val codeVisual = miniProgramCode ?: createQrCodeBitmap(
                content = content.miniProgramPath.ifBlank { content.webUrl },
                size = QR_CODE_SIZE.toInt()
            )
            // The code is right-aligned to the footer edge at x 837 to 1017; if no code exists,
            // the whole block, including the hint, is skipped.
            if (codeVisual != null) {
                val qrLeft = footerRect.right - QR_CODE_SIZE
                // 码框在底栏内垂直居中
                val qrFrameTop = footerRect.top + (FOOTER_HEIGHT - QR_CODE_SIZE) / 2f
                val qrRect = RectF(qrLeft, qrFrameTop, qrLeft + QR_CODE_SIZE, qrFrameTop + QR_CODE_SIZE)

                // A white plate with 30 px padding and a 36 px corner radius sits behind the code.
                val qrBgRect = RectF(
                    qrRect.left - 30f,
                    qrRect.top - 30f,
                    qrRect.right + 30f,
                    qrRect.bottom + 30f
                )
                canvas.drawRoundRect(qrBgRect, CARD_PADDING * 0.75f, CARD_PADDING * 0.75f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.WHITE
                })
                canvas.drawBitmap(
                    codeVisual,
                    null,
                    Rect(qrRect.left.toInt(), qrRect.top.toInt(), qrRect.right.toInt(), qrRect.bottom.toInt()),
                    Paint(Paint.ANTI_ALIAS_FLAG)
                )

                val hintText = "扫码购买"
                val hintPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.parseColor("#8E8E93")
                    textSize = 30f
                }
                // The measured width centres the hint horizontally under the code.
                val hintWidth = hintPaint.measureText(hintText)
                canvas.drawText(
                    hintText,
                    qrRect.left + (QR_CODE_SIZE - hintWidth) / 2f,
                    qrRect.bottom + QR_HINT_GAP + hintPaint.textSize,
                    hintPaint
                )
            }

            // The finished bitmap is the result of the withContext block.
            poster
        }

    // ==================== Helpers ====================

    fun buildStaticLayout(
        text: String,
        paint: TextPaint,
        width: Int,
        lineSpacing: Float
    ): StaticLayout {
        // lineSpacing adds extra pixels between lines at a multiplier of 1. With font padding
        // excluded, the layout height reflects only the lines.
        return StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(lineSpacing, 1f)
            .setIncludePad(false)
            .build()
    }

    /**
     * Centre-crops the source to the target ratio, then scales it. For example, a 1000×1000 source
     * for a 1029×1372 target has a ratio of 0.75, so the crop is 750 px wide starting at x 125.
     */
    fun cropBitmapToAspectFill(source: Bitmap, targetWidth: Int, targetHeight: Int): Bitmap {
        // With invalid sizes the source itself is returned, not a new bitmap.
        if (targetWidth <= 0 || targetHeight <= 0) return source
        val srcWidth = source.width
        val srcHeight = source.height
        if (srcWidth <= 0 || srcHeight <= 0) return source

        val targetRatio = targetWidth / targetHeight.toFloat()
        val srcRatio = srcWidth / srcHeight.toFloat()
        val cropRect = if (srcRatio > targetRatio) {
            val cropWidth = (srcHeight * targetRatio).toInt()
            val left = (srcWidth - cropWidth) / 2
            Rect(left, 0, left + cropWidth, srcHeight)
        } else {
            val cropHeight = (srcWidth / targetRatio).toInt()
            val top = (srcHeight - cropHeight) / 2
            Rect(0, top, srcWidth, top + cropHeight)
        }

        // Each call allocates a new ARGB_8888 bitmap of the target size.
        return Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888).also { result ->
            Canvas(result).drawBitmap(
                source,
                cropRect,
                Rect(0, 0, targetWidth, targetHeight),
                Paint(Paint.ANTI_ALIAS_FLAG)
            )
        }
    }

    /**
     * Scales the bitmap to fill the rect and clips it to rounded corners, restoring the canvas
     * state afterwards.
     */
    fun drawRoundedBitmap(canvas: Canvas, bitmap: Bitmap, rect: RectF, radius: Float) {
        val path = Path().apply {
            addRoundRect(rect, radius, radius, Path.Direction.CW)
        }
        val save = canvas.save()
        canvas.clipPath(path)
        canvas.drawBitmap(
            bitmap,
            null,
            Rect(rect.left.toInt(), rect.top.toInt(), rect.right.toInt(), rect.bottom.toInt()),
            Paint(Paint.ANTI_ALIAS_FLAG)
        )
        canvas.restoreToCount(save)
    }

    fun loadAppLogoBitmap(size: Int): Bitmap? {
        // mutate keeps this drawable's state separate from other users of the same resource before
        // it is rendered.
        val drawable = ContextCompat.getDrawable(DalrorelApplication.instance, R.drawable.ic_dalrorel_app_icon) ?: return null
        val wrapped = DrawableCompat.wrap(drawable.mutate())
        // The icon is rendered into a new square bitmap of the requested size.
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        wrapped.setBounds(0, 0, size, size)
        wrapped.draw(canvas)
        return bitmap
    }

    /**
     * Encodes with UTF-8 and a one-module quiet zone. Any encoding exception yields null instead
     * of propagating.
     */
    fun createQrCodeBitmap(content: String, size: Int): Bitmap? {
        return try {
            val hints = mapOf<EncodeHintType, Any>(
                EncodeHintType.CHARACTER_SET to "UTF-8",
                EncodeHintType.MARGIN to 1
            )
            val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
            // Row-major pixel array: index y × size + x, with set modules black and the rest
            // white.
            val pixels = IntArray(size * size)
            for (y in 0 until size) {
                val offset = y * size
                for (x in 0 until size) {
                    pixels[offset + x] = if (matrix[x, y]) Color.BLACK else Color.WHITE
                }
            }
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply {
                setPixels(pixels, 0, size, 0, 0, size, size)
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Ascent is negative and descent positive, so with ascent -30 and descent 8 the baseline is
     * centerY + 11, which puts the glyph box's midpoint on centerY.
     */
    fun centeredBaseline(paint: TextPaint, centerY: Float): Float {
        val metrics = paint.fontMetrics
        return centerY - (metrics.ascent + metrics.descent) / 2f
    }

    /**
     * Whole numbers lose their decimals (99.0 becomes "99"), others get two decimals (79.5 becomes
     * "79.50") using the default locale's separator, and NaN or infinity becomes "0".
     */
    fun formatPrice(price: Double): String {
        if (price.isNaN() || price.isInfinite()) return "0"
        return if (price % 1.0 == 0.0) price.toInt().toString() else String.format(Locale.getDefault(), "%.2f", price)
    }
}
