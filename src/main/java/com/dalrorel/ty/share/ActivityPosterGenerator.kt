/*
 * Renders a shareable activity poster as one 1170-pixel-wide ARGB bitmap, off the main thread on
 * the Default dispatcher. generateActivityPoster first collects its inputs: a cover image, an
 * organizer avatar, up to three participant avatars and a QR code for the activity link. It then
 * derives the display strings through the build* helpers and sizes the canvas by adding fixed
 * section heights to the measured title and summary. It draws from top to bottom: background,
 * shadowed white card, hero with chips, title, summary, time card, location card, participant card
 * and footer. The height sum and the drawing cursor use the same gaps, so the two must change
 * together. The only null return is a failed QR encoding; a missing cover, organizer avatar,
 * participant avatar or logo falls back to painted placeholders or is simply left out.
 */
package com.dalrorel.ty.share

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.dalrorel.ty.R
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.ActiveDetailData
import com.dalrorel.ty.data.api.ActiveSimpleUser
import com.dalrorel.ty.utils.MediaUrlHelper
import java.text.DecimalFormat
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds no fields. Each call creates its own paints, layouts and bitmaps, so one poster's drawing
 * state never carries into the next.
 */
object ActivityPosterGenerator {

    /**
     * Runs on Dispatchers.Default, so the image loads and all drawing happen inside this block.
     * The block's last expression, the finished bitmap, becomes the return value.
     */
    suspend fun generateActivityPoster(activity: ActiveDetailData): Bitmap? = withContext(Dispatchers.Default) {
        // A blank or absent image source becomes a null URL and is passed to the loader that way.
        // A non-blank path is first turned into an absolute URL.
        val coverUrl = activity.imgsrc?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.let { MediaUrlHelper.toAbsoluteUrl(it) }
        val coverBitmap = PostPosterGenerator.loadBitmapFromUrl(coverUrl)

        // The organizer's avatar and name both come from the one user object that resolveOrganizer
        // picks.
        val organizer = resolveOrganizer(activity)
        val organizerAvatarBitmap = PostPosterGenerator.loadBitmapFromUrl(
            organizer?.avatar
                ?.takeIf { it.isNotBlank() }
                ?.let { MediaUrlHelper.toAbsoluteUrl(it) }
        )

        // Avatars are trimmed, blank ones dropped and the rest made absolute before distinct(), so
        // two spellings of the same path count once. The cap of three is applied before loading,
        // so a failed load leaves fewer than three rather than pulling in a fourth. The list holds
        // 0 to 3 bitmaps.
        val participantAvatarBitmaps = activity.joinData
            .mapNotNull { it.avatar?.trim()?.takeIf { value -> value.isNotBlank() } }
            .map { MediaUrlHelper.toAbsoluteUrl(it) }
            .distinct()
            .take(3)
            .mapNotNull { PostPosterGenerator.loadBitmapFromUrl(it) }

        // The QR payload embeds the activity's aid.
        val activityUrl = "https://www.poster-share.example/active/${activity.aid}"
        // A failed QR encoding aborts before the large poster bitmap is allocated.
        val qrCodeBitmap = createQrCodeBitmap(activityUrl, 220) ?: return@withContext null

        // Sizes below are in bitmap pixels at a fixed width. contentWidth = 1170 − 2 × 54 = 1062.
        val width = 1170
        val widthF = width.toFloat()
        val outerPadding = 54f
        val contentWidth = widthF - outerPadding * 2

        // A blank title is replaced by a fixed fallback label. Status text, organizer name, time
        // and location fall back the same way below.
        val title = activity.title.trim().ifBlank { "悦伴活动" }
        val summary = buildSummaryText(activity)
        val timeText = buildTimeText(activity)
        val locationTitle = buildLocationTitle(activity)
        val locationAddress = buildLocationDetail(activity)
        val statusText = activity.acvstatTxt?.trim().orEmpty().ifBlank { "正在招募" }
        val priceText = buildPriceText(activity)
        val attendanceText = buildAttendanceText(activity)
        val urgencyText = buildUrgencyText(activity)
        // The role label depends only on hasDedicatedLeader, not on which user resolveOrganizer
        // actually returned.
        val organizerLabel = if (activity.hasDedicatedLeader) "活动领队" else "活动发起人"
        val organizerName = organizer?.uname?.trim().orEmpty().ifBlank { "悦伴主理人" }

        // Each text role has its own TextPaint. Text sizes are absolute pixels of the poster, not
        // scaled by screen density.
        val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#0F1115")
            textSize = 84f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val summaryPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#5E6070")
            textSize = 45f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        }
        val labelPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#7A7987")
            textSize = 36f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val valuePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#14151A")
            textSize = 48f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val smallValuePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#727382")
            textSize = 39f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        }
        // The hint paints repeat the label and value settings but are separate objects. They go
        // only to the participant card, so changing them does not restyle the info cards.
        val hintLabelPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#7A7987")
            textSize = 36f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val hintValuePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#111217")
            textSize = 48f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val attendancePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#181A1F")
            textSize = 42f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val urgencyPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#F26138")
            textSize = 39f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val ctaTitlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#111217")
            textSize = 45f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val chipPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 36f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }

        val heroHeight = 744f
        // 1062 − 120 = 942 px, matching the 60 px inset on each side where the title and summary
        // are drawn.
        val contentInnerWidth = (contentWidth - 120f).toInt()
        // No maxLines is given, so a long title wraps onto as many lines as it needs and the card
        // grows with it.
        val titleLayout = buildStaticLayout(
            text = title,
            paint = titlePaint,
            width = contentInnerWidth,
            lineSpacingExtra = 15f
        )
        // The summary is capped at two lines and ellipsized at the end. When buildSummaryText
        // returns null, there is no layout and the whole section is skipped.
        val summaryLayout = summary?.let {
            buildStaticLayout(
                text = it,
                paint = summaryPaint,
                width = contentInnerWidth,
                lineSpacingExtra = 12f,
                maxLines = 2
            )
        }
        // The address is 1062 − 336 = 726 px wide and at most two lines. It is drawn under the
        // location value in that card's text column.
        val locationAddressLayout = locationAddress?.let {
            buildStaticLayout(
                text = it,
                paint = smallValuePaint,
                width = (contentWidth - 336f).toInt(),
                lineSpacingExtra = 6f,
                maxLines = 2
            )
        }

        // The title keeps at least a one-line slot of 102 px and otherwise reserves its full
        // layout height, so a longer title pushes the next section down.
        val titleHeight = max(titleLayout.height.toFloat(), 102f)
        // At least 60 px and at most 126 px are reserved for the summary, whatever height its
        // layout reports.
        val summaryHeight = summaryLayout?.let { max(it.height.toFloat(), 60f).coerceAtMost(126f) } ?: 0f
        val locationAddressHeight = locationAddressLayout?.let { max(it.height.toFloat(), 54f).coerceAtMost(102f) } ?: 0f
        val infoCardHeight = 228f
        // The location card grows by 48 px only when a separate address line is shown.
        val locationCardHeight = if (locationAddressLayout != null) 276f else 228f
        // The participant card grows by 60 px to hold the avatar row when at least one avatar
        // loaded.
        val participantCardHeight = if (participantAvatarBitmaps.isNotEmpty()) 336f else 276f
        val footerCardHeight = 282f

        // Worked example with a one-line title (102), no summary, an address and avatars: 744 + 60
        // + 102 + 54 + 228 + 36 + 276 + 54 + 336 + 54 + 282 + 60 = 2286. Each term must match a
        // step of the drawing sequence below.
        val contentSectionHeight = heroHeight + 60f + titleHeight + (
            if (summaryLayout != null) 30f + summaryHeight else 0f
            ) + 54f + infoCardHeight + 36f + locationCardHeight + 54f + participantCardHeight + 54f + footerCardHeight + 60f
        // Adds 72 px margins above and below the card, giving 2430 px in the example above.
        val height = (72f + contentSectionHeight + 72f).toInt()

        // At 1170 × 2430 with 4 bytes per pixel, this bitmap is about 11.4 MB.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawBackground(canvas, widthF, height.toFloat())

        // The white card spans x 54–1116 and holds every section. Its top sits at the 72 px
        // margin.
        val cardRect = RectF(
            outerPadding,
            72f,
            outerPadding + contentWidth,
            72f + contentSectionHeight
        )
        // The card is drawn with a 90 px corner radius, and its shadow spreads into the
        // surrounding margin.
        drawShadowedRoundedRect(canvas, cardRect, 90f, Color.WHITE)

        val heroRect = RectF(
            cardRect.left,
            cardRect.top,
            cardRect.right,
            cardRect.top + heroHeight
        )
        // The hero is drawn after the card so that it covers the card's top region.
        drawHero(canvas, heroRect, coverBitmap)

        // The chips' top-left corners are placed 48 px inside the hero, two along the top edge and
        // two 144 px above its bottom.
        drawChip(
            canvas = canvas,
            text = "悦伴活动",
            x = heroRect.left + 48f,
            y = heroRect.top + 48f,
            fillColor = Color.parseColor("#38FFFFFF"),
            paint = chipPaint
        )
        // x is taken from the measured chip width, so the chip's right edge sits 48 px in from the
        // hero's right edge whatever the status text is.
        drawChip(
            canvas = canvas,
            text = statusText,
            x = heroRect.right - measureChipWidth(statusText, chipPaint) - 48f,
            y = heroRect.top + 48f,
            fillColor = Color.parseColor("#2AFFFFFF"),
            paint = chipPaint
        )
        drawChip(
            canvas = canvas,
            text = priceText,
            x = heroRect.left + 48f,
            y = heroRect.bottom - 144f,
            fillColor = Color.parseColor("#F26138"),
            paint = chipPaint
        )
        // The same urgency text appears again, right-aligned, in the participant card.
        drawChip(
            canvas = canvas,
            text = urgencyText,
            x = heroRect.right - measureChipWidth(urgencyText, chipPaint) - 48f,
            y = heroRect.bottom - 144f,
            fillColor = Color.parseColor("#47000000"),
            paint = chipPaint
        )

        // A running cursor that starts 60 px below the hero. StaticLayout draws at the origin, so
        // the canvas is translated to the text's spot, and save/restore keeps that shift from
        // affecting later draws.
        var currentTop = cardRect.top + heroHeight + 60f
        canvas.save()
        canvas.translate(cardRect.left + 60f, currentTop)
        titleLayout.draw(canvas)
        canvas.restore()
        // The cursor advances by the reserved height, which is never less than the layout's own
        // height, so the next section cannot overlap the title.
        currentTop += titleHeight

        // Skipping the summary also skips its 30 px gap, matching the conditional term in the
        // height sum.
        if (summaryLayout != null) {
            currentTop += 30f
            canvas.save()
            canvas.translate(cardRect.left + 60f, currentTop)
            summaryLayout.draw(canvas)
            canvas.restore()
            currentTop += summaryHeight
        }

        currentTop += 54f

        // Inner cards are inset 48 px from the white card's sides, making them 966 px wide.
        val infoCardRect = RectF(cardRect.left + 48f, currentTop, cardRect.right - 48f, currentTop + infoCardHeight)
        // A scale of 3 multiplies every offset inside drawInfoCard. For example, the 20-unit
        // corner radius becomes 60 px.
        drawInfoCard(
            canvas = canvas,
            rect = infoCardRect,
            backgroundColor = Color.parseColor("#FFF4E7"),
            badgeColor = Color.parseColor("#26F26138"),
            iconRes = R.drawable.ic_calendar_outline,
            label = "活动时间",
            value = timeText,
            secondaryLayout = null,
            scale = 3f,
            labelPaint = labelPaint,
            valuePaint = valuePaint,
            secondaryPaint = smallValuePaint
        )
        // The gap between the time and location cards is 36 px. The gaps between the other
        // sections are 54 px.
        currentTop = infoCardRect.bottom + 36f

        val locationCardRect = RectF(cardRect.left + 48f, currentTop, cardRect.right - 48f, currentTop + locationCardHeight)
        drawInfoCard(
            canvas = canvas,
            rect = locationCardRect,
            backgroundColor = Color.parseColor("#F3F3FF"),
            badgeColor = Color.parseColor("#1A7546C4"),
            iconRes = R.drawable.ic_location_outline,
            label = "活动地点",
            value = locationTitle,
            secondaryLayout = locationAddressLayout,
            scale = 3f,
            labelPaint = labelPaint,
            valuePaint = valuePaint,
            secondaryPaint = smallValuePaint
        )
        currentTop = locationCardRect.bottom + 54f

        val participantCardRect = RectF(cardRect.left + 48f, currentTop, cardRect.right - 48f, currentTop + participantCardHeight)
        drawParticipantCard(
            canvas = canvas,
            rect = participantCardRect,
            organizerAvatar = organizerAvatarBitmap,
            organizerRole = organizerLabel,
            organizerName = organizerName,
            attendanceText = attendanceText,
            urgencyText = urgencyText,
            participantAvatars = participantAvatarBitmaps,
            scale = 3f,
            organizerRolePaint = hintLabelPaint,
            organizerNamePaint = hintValuePaint,
            attendancePaint = attendancePaint,
            urgencyPaint = urgencyPaint
        )
        currentTop = participantCardRect.bottom + 54f

        val ctaCardRect = RectF(cardRect.left + 48f, currentTop, cardRect.right - 48f, currentTop + footerCardHeight)
        drawCtaSection(
            canvas = canvas,
            rect = ctaCardRect,
            qrCodeBitmap = qrCodeBitmap,
            ctaTitlePaint = ctaTitlePaint,
            scale = 3f
        )

        // The finished bitmap is the value of the withContext block.
        bitmap
    }

    /**
     * Fills the whole bitmap with a diagonal gradient from the top-left to the bottom-right, with
     * stops at 0, 0.55 and 1. It then adds three translucent circles set partly off the canvas
     * edges, so only arcs of them show.
     */
    private fun drawBackground(canvas: Canvas, width: Float, height: Float) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(
                0f,
                0f,
                width,
                height,
                intArrayOf(
                    Color.parseColor("#FFF5E7"),
                    Color.parseColor("#FAEBF2"),
                    Color.parseColor("#EEF2FF")
                ),
                floatArrayOf(0f, 0.55f, 1f),
                Shader.TileMode.CLAMP
            )
        }
        canvas.drawRect(0f, 0f, width, height, paint)

        val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        circlePaint.color = Color.parseColor("#42FFFFFF")
        canvas.drawOval(RectF(-48f, 52f, 132f, 232f), circlePaint)
        circlePaint.color = Color.parseColor("#2EFFFFFF")
        canvas.drawOval(RectF(width - 134f, 0f, width + 30f, 164f), circlePaint)
        circlePaint.color = Color.parseColor("#1AF4A14B")
        canvas.drawOval(RectF(width - 112f, height - 160f, width + 68f, height + 20f), circlePaint)
    }

    /**
     * The shadow has a 36 px blur, is offset 18 px downward and is black at alpha 31 of 255, about
     * 12%.
     */
    private fun drawShadowedRoundedRect(canvas: Canvas, rect: RectF, radius: Float, color: Int) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            setShadowLayer(36f, 0f, 18f, Color.argb(31, 0, 0, 0))
        }
        canvas.save()
        canvas.drawRoundRect(rect, radius, radius, paint)
        canvas.restore()
    }

    /**
     * The cover or its fallback and the darkening overlay are all drawn inside a clip with 30 px
     * rounded corners. restore() removes that clip before the chips are drawn.
     */
    private fun drawHero(canvas: Canvas, rect: RectF, coverBitmap: Bitmap?) {
        val clipPath = Path().apply {
            addRoundRect(rect, 30f, 30f, Path.Direction.CW)
        }
        canvas.save()
        canvas.clipPath(clipPath)

        if (coverBitmap != null) {
            // The cover is cropped to exactly 1062 × 744, so drawing it with a null source rect
            // maps it one to one.
            val targetWidth = rect.width().toInt()
            val targetHeight = rect.height().toInt()
            val croppedBitmap = cropBitmapToAspectFill(coverBitmap, targetWidth, targetHeight)
            canvas.drawBitmap(
                croppedBitmap,
                null,
                Rect(rect.left.toInt(), rect.top.toInt(), rect.right.toInt(), rect.bottom.toInt()),
                Paint(Paint.ANTI_ALIAS_FLAG)
            )
        } else {
            // With no cover, a diagonal two-color gradient fills the hero instead. The overlay
            // below is still applied.
            val fallbackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = LinearGradient(
                    rect.left,
                    rect.top,
                    rect.right,
                    rect.bottom,
                    intArrayOf(
                        Color.parseColor("#F28C47"),
                        Color.parseColor("#7647C7")
                    ),
                    null,
                    Shader.TileMode.CLAMP
                )
            }
            canvas.drawRect(rect, fallbackPaint)
        }

        // Darkening gradient so the chips on top of the cover stay readable
        val overlayPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // This is a vertical gradient whose alpha rises from 0x0D at the top to 0x94 at the
            // bottom, with a middle stop at 45% of the height.
            shader = LinearGradient(
                rect.centerX(),
                rect.top,
                rect.centerX(),
                rect.bottom,
                intArrayOf(
                    Color.parseColor("#0D000000"),
                    Color.parseColor("#38000000"),
                    Color.parseColor("#94000000")
                ),
                floatArrayOf(0f, 0.45f, 1f),
                Shader.TileMode.CLAMP
            )
        }
        canvas.drawRect(rect, overlayPaint)
        canvas.restore()
    }

    /**
     * Draws a tinted rounded card with an icon badge, a label, a single-line value and an optional
     * wrapped second text block. All offsets are multiplied by scale.
     */
    private fun drawInfoCard(
        canvas: Canvas,
        rect: RectF,
        backgroundColor: Int,
        badgeColor: Int,
        iconRes: Int,
        label: String,
        value: String,
        secondaryLayout: StaticLayout?,
        scale: Float,
        labelPaint: TextPaint,
        valuePaint: TextPaint,
        secondaryPaint: TextPaint
    ) {
        val cardPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = backgroundColor
        }
        val iconBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = badgeColor
        }
        canvas.drawRoundRect(rect, 20f * scale, 20f * scale, cardPaint)

        val iconSize = 52f * scale
        // With scale 3, the badge spans from left+42 to left+156 and from top+42 to top+156, a 114
        // px square.
        val iconRect = RectF(
            rect.left + 14f * scale,
            rect.top + 14f * scale,
            rect.left + iconSize,
            rect.top + iconSize
        )
        canvas.drawRoundRect(iconRect, 19f * scale, 19f * scale, iconBgPaint)
        drawDrawableIcon(canvas, iconRes, iconRect)

        // The text column starts at rect.left + 192. The label baseline is at top+81 and the value
        // baseline at top+147.
        val contentX = iconRect.right + 12f * scale
        canvas.drawText(label, contentX, rect.top + 27f * scale, labelPaint)
        // The value is cut to one line with an ending ellipsis. It gets 966 − 258 = 708 px when
        // the card is 966 px wide.
        val clippedValue = TextUtils.ellipsize(
            value,
            valuePaint,
            rect.width() - 86f * scale,
            TextUtils.TruncateAt.END
        ).toString()
        canvas.drawText(clippedValue, contentX, rect.top + 49f * scale, valuePaint)

        // Only the location card passes a secondary layout. It is drawn from top+168, under the
        // value.
        if (secondaryLayout != null) {
            canvas.save()
            canvas.translate(contentX, rect.top + 56f * scale)
            secondaryLayout.draw(canvas)
            canvas.restore()
        }
    }

    /**
     * Draws the organizer block at the top left and the urgency text at the top right. Below them
     * is either a row of overlapping participant avatars followed by the attendance text, or the
     * attendance text alone.
     */
    private fun drawParticipantCard(
        canvas: Canvas,
        rect: RectF,
        organizerAvatar: Bitmap?,
        organizerRole: String,
        organizerName: String,
        attendanceText: String,
        urgencyText: String,
        participantAvatars: List<Bitmap>,
        scale: Float,
        organizerRolePaint: TextPaint,
        organizerNamePaint: TextPaint,
        attendancePaint: TextPaint,
        urgencyPaint: TextPaint
    ) {
        val cardPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#FAFAFC")
        }
        canvas.drawRoundRect(rect, 20f * scale, 20f * scale, cardPaint)

        val avatarSize = 56f * scale
        // The organizer avatar is a 126 px square inset 42 px from the card's top-left corner.
        val avatarRect = RectF(
            rect.left + 14f * scale,
            rect.top + 14f * scale,
            rect.left + avatarSize,
            rect.top + avatarSize
        )
        if (organizerAvatar != null) {
            drawRoundedCircleBitmap(canvas, organizerAvatar, avatarRect)
        } else {
            val avatarPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#EDEDF2")
            }
            canvas.drawOval(avatarRect, avatarPaint)
        }

        val textX = avatarRect.right + 12f * scale
        canvas.drawText(organizerRole, textX, rect.top + 27f * scale, organizerRolePaint)
        canvas.drawText(organizerName, textX, rect.top + 48f * scale, organizerNamePaint)

        // The urgency text is right-aligned 42 px from the card's edge, with its baseline at
        // top+93.
        val urgencyWidth = urgencyPaint.measureText(urgencyText)
        canvas.drawText(
            urgencyText,
            rect.right - urgencyWidth - 14f * scale,
            rect.top + 31f * scale,
            urgencyPaint
        )

        // With no participant avatars, the attendance text sits under the organizer's name at
        // top+222, and the early return skips the avatar row.
        if (participantAvatars.isEmpty()) {
            canvas.drawText(
                attendanceText,
                textX,
                rect.top + 74f * scale,
                attendancePaint
            )
            return
        }

        // Avatars overlap each other, each framed by a white ring
        val overlapSize = 30f * scale
        // The avatars are 90 px circles starting at left+42. Their top is bottom − 126, which in a
        // 336 px card is top+210.
        var currentLeft = rect.left + 14f * scale
        val top = rect.bottom - overlapSize - 12f * scale
        participantAvatars.take(3).forEach { bitmap ->
            val avatarRectSmall = RectF(currentLeft, top, currentLeft + overlapSize, top + overlapSize)
            val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
            }
            canvas.drawOval(
                RectF(
                    avatarRectSmall.left - 1.5f * scale,
                    avatarRectSmall.top - 1.5f * scale,
                    avatarRectSmall.right + 1.5f * scale,
                    avatarRectSmall.bottom + 1.5f * scale
                ),
                ringPaint
            )
            drawRoundedCircleBitmap(canvas, bitmap, avatarRectSmall)
            // Each step moves 54 px, so every avatar overlaps the previous one by 36 px. The later
            // avatar and its white ring are drawn on top.
            currentLeft += overlapSize - 12f * scale
        }

        // After the loop, the cursor is 54 px past the last avatar's left edge. Adding 54 more
        // puts the text 18 px right of that avatar's edge for any count from 1 to 3.
        canvas.drawText(
            attendanceText,
            currentLeft + 18f * scale,
            rect.bottom - 18f * scale,
            attendancePaint
        )
    }

    /**
     * Draws onto the white card with no fill of its own. The logo is a 108 px square at left+54,
     * top+78. The app name follows at left+198 with its baseline at top+150. The QR code fills a
     * 192 px square starting at right−246, top+42, shrunk from the 220 px bitmap.
     */
    private fun drawCtaSection(
        canvas: Canvas,
        rect: RectF,
        qrCodeBitmap: Bitmap,
        ctaTitlePaint: TextPaint,
        scale: Float
    ) {
        val logoRect = RectF(
            rect.left + 18f * scale,
            rect.top + 26f * scale,
            rect.left + 54f * scale,
            rect.top + 62f * scale
        )
        drawRoundedAppLogo(canvas, logoRect)
        canvas.drawText("悦伴App", logoRect.right + 12f * scale, rect.top + 50f * scale, ctaTitlePaint)

        val qrRect = RectF(
            rect.right - 82f * scale,
            rect.top + 14f * scale,
            rect.right - 18f * scale,
            rect.top + 78f * scale
        )
        canvas.drawBitmap(
            qrCodeBitmap,
            null,
            Rect(qrRect.left.toInt(), qrRect.top.toInt(), qrRect.right.toInt(), qrRect.bottom.toInt()),
            Paint(Paint.ANTI_ALIAS_FLAG)
        )
    }

    /**
     * Rasterizes the app icon drawable into a bitmap the size of rect, then draws that bitmap
     * clipped to 8 px rounded corners. The radius is not scaled. If the drawable can't be
     * resolved, nothing is drawn.
     */
    private fun drawRoundedAppLogo(canvas: Canvas, rect: RectF) {
        val drawable = ContextCompat.getDrawable(DalrorelApplication.instance, R.drawable.ic_dalrorel_app_icon) ?: return
        val wrappedDrawable = DrawableCompat.wrap(drawable.mutate())
        // coerceAtLeast(1) keeps createBitmap from being asked for a zero width or height, which
        // it rejects.
        val bitmap = Bitmap.createBitmap(
            rect.width().toInt().coerceAtLeast(1),
            rect.height().toInt().coerceAtLeast(1),
            Bitmap.Config.ARGB_8888
        )
        val logoCanvas = Canvas(bitmap)
        wrappedDrawable.setBounds(0, 0, bitmap.width, bitmap.height)
        wrappedDrawable.draw(logoCanvas)
        drawRoundedBitmap(canvas, bitmap, rect, 8f)
    }

    /**
     * Centers the icon at 52% of the badge size. For a 114 px badge, that is 59 px wide, with an
     * offset of (114 − 59) / 2 = 27.5, truncated to 27.
     */
    private fun drawDrawableIcon(canvas: Canvas, iconRes: Int, rect: RectF) {
        val drawable = ContextCompat.getDrawable(DalrorelApplication.instance, iconRes) ?: return
        // mutate() gives this drawable its own state, so the tint and bounds set here do not alter
        // other users of the same resource.
        val wrappedDrawable = DrawableCompat.wrap(drawable.mutate())
        val iconSize = (rect.width() * 0.52f).toInt()
        val left = (rect.left + (rect.width() - iconSize) / 2f).toInt()
        val top = (rect.top + (rect.height() - iconSize) / 2f).toInt()
        // Icons are tinted orange by default. The location icon is overridden to purple to match
        // its card's badge color.
        wrappedDrawable.setTint(Color.parseColor("#F26138"))
        if (iconRes == R.drawable.ic_location_outline) {
            wrappedDrawable.setTint(Color.parseColor("#7546C4"))
        }
        wrappedDrawable.setBounds(left, top, left + iconSize, top + iconSize)
        wrappedDrawable.draw(canvas)
    }

    /**
     * Clips to the oval inscribed in rect and stretches the whole bitmap into rect's integer
     * bounds, without keeping its aspect ratio.
     */
    private fun drawRoundedCircleBitmap(canvas: Canvas, bitmap: Bitmap, rect: RectF) {
        val path = Path().apply {
            addOval(rect, Path.Direction.CW)
        }
        canvas.save()
        canvas.clipPath(path)
        canvas.drawBitmap(
            bitmap,
            null,
            Rect(rect.left.toInt(), rect.top.toInt(), rect.right.toInt(), rect.bottom.toInt()),
            Paint(Paint.ANTI_ALIAS_FLAG)
        )
        canvas.restore()
    }

    /**
     * Does the same as drawRoundedCircleBitmap but clips to a rounded rectangle with the given
     * radius.
     */
    private fun drawRoundedBitmap(canvas: Canvas, bitmap: Bitmap, rect: RectF, radius: Float) {
        val path = Path().apply {
            addRoundRect(rect, radius, radius, Path.Direction.CW)
        }
        canvas.save()
        canvas.clipPath(path)
        canvas.drawBitmap(
            bitmap,
            null,
            Rect(rect.left.toInt(), rect.top.toInt(), rect.right.toInt(), rect.bottom.toInt()),
            Paint(Paint.ANTI_ALIAS_FLAG)
        )
        canvas.restore()
    }

    /**
     * lineSpacingExtra adds fixed pixels between lines, with a multiplier of 1. Font padding is
     * left out, so the height is the lines alone. The end ellipsis only takes effect once maxLines
     * is reached, and by default there is no limit.
     */
    private fun buildStaticLayout(
        text: String,
        paint: TextPaint,
        width: Int,
        lineSpacingExtra: Float,
        maxLines: Int = Int.MAX_VALUE
    ): StaticLayout {
        return StaticLayout.Builder.obtain(
            text,
            0,
            text.length,
            paint,
            width
        )
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(lineSpacingExtra, 1f)
            .setIncludePad(false)
            .setEllipsize(TextUtils.TruncateAt.END)
            .setMaxLines(maxLines)
            .build()
    }

    private fun measureChipWidth(text: String, paint: TextPaint): Float {
        val textWidth = paint.measureText(text)
        // 22 px is 11 px of padding on each side, matching the 11 px text offset in drawChip.
        return textWidth + 22f
    }

    /**
     * Draws a pill-shaped chip whose top-left corner is at (x, y) and whose width fits the text.
     */
    private fun drawChip(
        canvas: Canvas,
        text: String,
        x: Float,
        y: Float,
        fillColor: Int,
        paint: TextPaint
    ) {
        val chipWidth = measureChipWidth(text, paint)
        // The chip height is the text's ascent-to-descent span plus 11 px of padding above and
        // below, and the radius is half of that, giving pill-shaped ends.
        val chipHeight = paint.fontMetrics.let { it.descent - it.ascent } + 22f
        val chipRect = RectF(x, y, x + chipWidth, y + chipHeight)
        val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = fillColor
        }
        canvas.drawRoundRect(chipRect, chipRect.height() / 2f, chipRect.height() / 2f, backgroundPaint)

        // The baseline is placed so that the text's ascent-to-descent span is centered on the
        // chip.
        val textBaseline = centeredBaseline(paint, chipRect.centerY())
        canvas.drawText(text, chipRect.left + 11f, textBaseline, paint)
    }

    // Center-crops the source to the target aspect ratio, then scales it to the target size
    private fun cropBitmapToAspectFill(source: Bitmap, targetWidth: Int, targetHeight: Int): Bitmap {
        // Invalid sizes return the source bitmap itself rather than a new one.
        if (targetWidth <= 0 || targetHeight <= 0 || source.width <= 0 || source.height <= 0) return source

        val sourceWidth = source.width.toFloat()
        val sourceHeight = source.height.toFloat()
        val targetRatio = targetWidth.toFloat() / targetHeight.toFloat()
        val sourceRatio = sourceWidth / sourceHeight

        // Example with a 1062 × 744 target (ratio ≈ 1.427). A 1600 × 900 source is wider, so it
        // keeps a 1284-px-wide band from x = 158. A 900 × 1600 source is taller, so it keeps a
        // 630-px-high band from y = 485.
        val cropRect = if (sourceRatio > targetRatio) {
            val croppedWidth = (sourceHeight * targetRatio).toInt()
            val startX = (source.width - croppedWidth) / 2
            Rect(startX, 0, startX + croppedWidth, source.height)
        } else {
            val croppedHeight = (sourceWidth / targetRatio).toInt()
            val startY = (source.height - croppedHeight) / 2
            Rect(0, startY, source.width, startY + croppedHeight)
        }

        // The kept region is scaled into a new bitmap of exactly the target size.
        val output = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        canvas.drawBitmap(
            source,
            cropRect,
            Rect(0, 0, targetWidth, targetHeight),
            Paint(Paint.ANTI_ALIAS_FLAG)
        )
        return output
    }

    /**
     * Encodes content as a size × size black-on-white QR bitmap. Any exception thrown while
     * encoding or building the bitmap yields null.
     */
    private fun createQrCodeBitmap(content: String, size: Int): Bitmap? {
        return try {
            val bitMatrix: BitMatrix = QRCodeWriter().encode(
                content,
                BarcodeFormat.QR_CODE,
                size,
                size,
                mapOf(
                    EncodeHintType.CHARACTER_SET to "UTF-8",
                    EncodeHintType.MARGIN to 1
                )
            )

            val pixels = IntArray(size * size)
            // Pixels are filled row by row with a stride of size. bitMatrix[x, y] reads column x
            // of row y.
            for (y in 0 until size) {
                val offset = y * size
                for (x in 0 until size) {
                    pixels[offset + x] = if (bitMatrix[x, y]) Color.BLACK else Color.WHITE
                }
            }

            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply {
                setPixels(pixels, 0, size, 0, 0, size, size)
            }
        } catch (e: Exception) {
            null
        }
    }

    // Baseline that vertically centers the text around centerY
    private fun centeredBaseline(paint: TextPaint, centerY: Float): Float {
        val fontMetrics = paint.fontMetrics
        // The ascent is negative. For example, with an ascent of −30 and a descent of 8, the
        // baseline is centerY + 11.
        return centerY - (fontMetrics.ascent + fontMetrics.descent) / 2f
    }

    private fun resolveOrganizer(activity: ActiveDetailData): ActiveSimpleUser? {
        // The user is picked in this order: dedicated leader, then owner, then sponsor. If all
        // three are null, the result is null and defaults are used.
        return activity.dedicatedLeader ?: activity.ownerUser ?: activity.sponsor
    }

    private fun buildSummaryText(activity: ActiveDetailData): String? {
        val summary1 = activity.displaySubtxt?.trim().orEmpty()
        val summary2 = activity.displaySubtxt1?.trim().orEmpty()
        // Non-blank parts are joined with " · ". If both are blank, null is returned, which drops
        // the summary section and its gap.
        return listOf(summary1, summary2)
            .filter { it.isNotBlank() }
            .joinToString(" · ")
            .takeIf { it.isNotBlank() }
    }

    private fun buildTimeText(activity: ActiveDetailData): String {
        // A blank or missing time becomes a fixed placeholder label.
        return activity.acvtime?.trim().orEmpty().ifBlank { "时间待定" }
    }

    private fun buildLocationTitle(activity: ActiveDetailData): String {
        // Uses locationName first, then location, then a fixed placeholder. Both are trimmed
        // first, and blank counts as missing.
        return activity.locationName?.trim().orEmpty().ifBlank {
            activity.location?.trim().orEmpty().ifBlank { "地点待定" }
        }
    }

    private fun buildLocationDetail(activity: ActiveDetailData): String? {
        val address = activity.locationAddress?.trim().orEmpty()
        // The address is hidden when it is blank or identical to the title already shown, so the
        // same text never appears on two lines.
        return address.takeIf { it.isNotBlank() && it != buildLocationTitle(activity) }
    }

    /**
     * DecimalFormat("0.##") drops trailing zeros and keeps at most two decimals, so 30.0 prints as
     * "30" and 12.5 as "12.5".
     */
    private fun buildPriceText(activity: ActiveDetailData): String {
        val minPrice = activity.acvprice
        val maxPrice = activity.acvpriceMax
        val format = DecimalFormat("0.##")
        return when {
            // The activity counts as free only when both bounds are zero or less. A min of 0 with
            // a max of 50 falls to the next branch and reads "￥0起".
            minPrice <= 0.0 && (maxPrice == null || maxPrice <= 0.0) -> "免费参与"
            // A higher max marks the price as a starting price, so 30 and 80 give "￥30起".
            // Otherwise only the minimum is shown.
            maxPrice != null && maxPrice > minPrice -> "￥${format.format(minPrice)}起"
            else -> "￥${format.format(minPrice)}"
        }
    }

    private fun buildAttendanceText(activity: ActiveDetailData): String {
        return when {
            // Zero or negative joins show a generic label. With a positive limit, 5 of 12 gives
            // "已报名 5/12". With no limit, the bare count is shown.
            activity.joins <= 0 -> "活动详情"
            (activity.limitNum ?: 0) > 0 -> "已报名 ${activity.joins}/${activity.limitNum}"
            else -> "${activity.joins} 人已报名"
        }
    }

    private fun buildUrgencyText(activity: ActiveDetailData): String {
        val limitNum = activity.limitNum ?: 0
        // remaining never goes below zero, so overbooking counts as full. With no positive limit,
        // remaining stays 0 and only the joins check below applies.
        val remaining = if (limitNum > 0) (limitNum - activity.joins).coerceAtLeast(0) else 0
        return when {
            // Worked cases: a limit of 10 with 8 joins leaves 2 seats and shows the count. A limit
            // of 10 with 12 joins shows the near-full label. A limit of 20 with 10 joins, or no
            // limit with 8 joins, shows the popular label. A limit of 20 with 5 joins gets the
            // default.
            limitNum > 0 && remaining in 1..3 -> "仅剩 $remaining 席"
            limitNum > 0 && remaining == 0 -> "即将满员"
            activity.joins >= 8 -> "热门活动"
            else -> "立即报名"
        }
    }
}
