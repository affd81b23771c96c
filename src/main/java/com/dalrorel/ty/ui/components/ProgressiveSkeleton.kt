/*
 * Draws placeholder loading layouts from rounded bars and circles filled with the theme's skeleton
 * colour: list rows, a two-column card grid and detail sections. Each row, card or section takes a
 * position index, and progressiveSkeletonAlpha turns that index into an overall opacity, so later
 * items look dimmer. The list and grid containers also mask their whole content with a vertical
 * gradient, so the bottom fades out. Nothing is remembered between compositions; every shape is
 * derived from parameters alone.
 */
package com.dalrorel.ty.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dalrorel.ty.ui.theme.ThemeColor
import kotlin.math.max

/**
 * Opacity falls linearly with index and never drops below minimum. With the defaults, index 0
 * gives 1.0, index 3 gives 1 - 0.42 = 0.58, and index 6 would give 0.16, which is clamped to 0.18.
 */
internal fun progressiveSkeletonAlpha(
    index: Int,
    minimum: Float = 0.18f,
    step: Float = 0.14f
): Float =
    max(minimum, 1f - (index * step))

// Fades the drawn content out towards the bottom edge.
internal fun Modifier.progressiveSkeletonFade(): Modifier =
    graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
        .drawWithContent {
            // The content must be drawn before the mask rect. The offscreen layer keeps DstIn
            // blending limited to this layer's pixels, so it does not erase what lies behind.
            drawContent()
            // DstIn keeps the existing pixels scaled by the brush alpha; only the gradient's alpha
            // matters. Content stays fully opaque down to 52% of the height, then drops to 66% at
            // 74%, 24% at 90% and nothing at the bottom.
            drawRect(
                brush = Brush.verticalGradient(
                    0f to Color.White,
                    0.52f to Color.White,
                    0.74f to Color.White.copy(alpha = 0.66f),
                    0.90f to Color.White.copy(alpha = 0.24f),
                    1f to Color.Transparent
                ),
                blendMode = BlendMode.DstIn
            )
        }

/**
 * A null width stretches the bar across the available width. The alpha replaces the skeleton
 * colour's own alpha rather than multiplying it.
 */
@Composable
internal fun ProgressiveSkeletonLine(
    modifier: Modifier = Modifier,
    width: Dp? = null,
    height: Dp = 12.dp,
    cornerRadius: Dp = 6.dp,
    alpha: Float = 1f
) {
    Box(
        modifier = modifier
            .then(if (width != null) Modifier.width(width) else Modifier.fillMaxWidth())
            .height(height)
            .background(
                color = ThemeColor.skeletonPrimary.copy(alpha = alpha),
                shape = RoundedCornerShape(cornerRadius)
            )
    )
}

/**
 * Circular counterpart of ProgressiveSkeletonLine, using the same colour with its alpha replaced.
 */
@Composable
internal fun ProgressiveSkeletonAvatar(
    modifier: Modifier = Modifier,
    size: Dp = 48.dp,
    alpha: Float = 1f
) {
    Box(
        modifier = modifier
            .size(size)
            .background(
                color = ThemeColor.skeletonPrimary.copy(alpha = alpha),
                shape = CircleShape
            )
    )
}

/**
 * One list placeholder: an avatar on the left and a column of bars filling the remaining width.
 * The row-level alpha from index is applied on top of each bar's own alpha. The default
 * surfaceAlpha of 0 leaves the background invisible.
 */
@Composable
internal fun ProgressiveSkeletonListRow(
    index: Int,
    modifier: Modifier = Modifier,
    avatarSize: Dp = 48.dp,
    titleWidth: Dp = 120.dp,
    subtitleWidth: Dp? = 34.dp,
    lineCount: Int = 2,
    surfaceAlpha: Float = 0f,
    cornerRadius: Dp = 12.dp
) {
    // Alpha comes before background, so the surface fades too. Padding comes after background, so
    // the surface also covers the padded area.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .alpha(progressiveSkeletonAlpha(index))
            .background(
                color = ThemeColor.surface.copy(alpha = surfaceAlpha),
                shape = RoundedCornerShape(cornerRadius)
            )
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top
    ) {
        ProgressiveSkeletonAvatar(size = avatarSize, alpha = 0.94f)

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                ProgressiveSkeletonLine(
                    width = titleWidth,
                    height = 16.dp,
                    alpha = 0.96f
                )
                // The weighted spacer pushes the optional subtitle bar to the right end of the
                // title row. A null subtitleWidth leaves only the title bar.
                Spacer(Modifier.weight(1f))
                if (subtitleWidth != null) {
                    ProgressiveSkeletonLine(
                        width = subtitleWidth,
                        height = 12.dp,
                        alpha = 0.72f
                    )
                }
            }

            // At least one body line is always drawn, even for zero or negative lineCount. The
            // first line fills the width at 14dp; later lines are 132dp wide and 12dp tall. For
            // example, lineCount 3 gives one full-width line plus two short ones.
            repeat(max(1, lineCount), { lineIndex ->
                ProgressiveSkeletonLine(
                    width = if (lineIndex == 0) null else 132.dp,
                    height = if (lineIndex == 0) 14.dp else 12.dp,
                    alpha = if (lineIndex == 0) 0.82f else 0.68f
                )
            })
        }
    }
}

/**
 * Rows receive indices 0 to count-1, so each one dims further down the list, and the fade mask
 * spans the whole column. A count of zero or less draws nothing. The fade is applied after the
 * padding, so the gradient covers only the padded inner area.
 */
@Composable
internal fun ProgressiveSkeletonList(
    modifier: Modifier = Modifier,
    count: Int = 6,
    itemSpacing: Dp = 0.dp,
    horizontalPadding: Dp = 0.dp,
    topPadding: Dp = 0.dp,
    bottomPadding: Dp = 0.dp,
    surfaceAlpha: Float = 0f,
    cornerRadius: Dp = 12.dp,
    lineCount: Int = 2
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = horizontalPadding)
            .padding(top = topPadding, bottom = bottomPadding)
            .progressiveSkeletonFade(),
        verticalArrangement = Arrangement.spacedBy(itemSpacing)
    ) {
        repeat(count) { index ->
            ProgressiveSkeletonListRow(
                index = index,
                surfaceAlpha = surfaceAlpha,
                cornerRadius = cornerRadius,
                lineCount = lineCount
            )
        }
    }
}

/**
 * Card placeholder: an image block, two text bars, and a footer row with a small avatar and a bar.
 * Its overall opacity comes from index, like the list rows.
 */
@Composable
internal fun ProgressiveSkeletonCard(
    index: Int,
    modifier: Modifier = Modifier,
    imageHeight: Dp = 156.dp,
    cornerRadius: Dp = 14.dp
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .alpha(progressiveSkeletonAlpha(index))
            .background(
                color = ThemeColor.surface.copy(alpha = 0.42f),
                shape = RoundedCornerShape(cornerRadius)
            )
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(imageHeight)
                .background(
                    color = ThemeColor.skeletonPrimary.copy(alpha = 0.86f),
                    shape = RoundedCornerShape(cornerRadius)
                )
        )
        ProgressiveSkeletonLine(height = 13.dp, alpha = 0.76f)
        ProgressiveSkeletonLine(width = 92.dp, height = 11.dp, alpha = 0.62f)
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            ProgressiveSkeletonAvatar(size = 24.dp, alpha = 0.70f)
            ProgressiveSkeletonLine(width = 70.dp, height = 10.dp, alpha = 0.62f)
            // Takes up the leftover footer width, so the avatar and bar stay at the start.
            Spacer(Modifier.weight(1f))
        }
    }
}

@Composable
internal fun ProgressiveSkeletonGrid(
    modifier: Modifier = Modifier,
    count: Int = 6,
    spacing: Dp = 12.dp,
    horizontalPadding: Dp = 12.dp,
    topPadding: Dp = 16.dp
) {
    // The left column gets the extra card when count is odd. For example, count 5 gives 3 cards on
    // the left and 2 on the right.
    val leftCount = (count + 1) / 2
    val rightCount = count / 2
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = horizontalPadding)
            .padding(top = topPadding)
            .progressiveSkeletonFade(),
        horizontalArrangement = Arrangement.spacedBy(spacing),
        verticalAlignment = Alignment.Top
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(spacing)
        ) {
            // Left cards take the even indices 0, 2, 4 and so on, and right cards take the odd
            // ones. This keeps the global dimming order alternating across columns. It also means
            // every left image is 168dp and every right image is 204dp, which staggers the two
            // columns.
            repeat(leftCount) { columnIndex ->
                val index = columnIndex * 2
                ProgressiveSkeletonCard(
                    index = index,
                    imageHeight = if (index % 2 == 0) 168.dp else 204.dp
                )
            }
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(spacing)
        ) {
            repeat(rightCount) { columnIndex ->
                val index = columnIndex * 2 + 1
                ProgressiveSkeletonCard(
                    index = index,
                    imageHeight = if (index % 2 == 0) 168.dp else 204.dp
                )
            }
        }
    }
}

/**
 * Section placeholder: a heading bar, then lineCount body lines. The last body line is shortened
 * to 150dp, and the first is slightly stronger. With lineCount 1 the single line is both first and
 * last, so it is 150dp wide at 0.78 alpha. With lineCount 0 only the heading shows.
 */
@Composable
internal fun ProgressiveSkeletonDetailSection(
    index: Int,
    modifier: Modifier = Modifier,
    lineCount: Int = 4
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .alpha(progressiveSkeletonAlpha(index))
            .background(
                color = ThemeColor.surface.copy(alpha = 0.46f),
                shape = RoundedCornerShape(14.dp)
            )
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        ProgressiveSkeletonLine(width = 96.dp, height = 16.dp, alpha = 0.94f)
        repeat(lineCount) { lineIndex ->
            ProgressiveSkeletonLine(
                width = if (lineIndex == lineCount - 1) 150.dp else null,
                height = 12.dp,
                alpha = if (lineIndex == 0) 0.78f else 0.66f
            )
        }
    }
}
