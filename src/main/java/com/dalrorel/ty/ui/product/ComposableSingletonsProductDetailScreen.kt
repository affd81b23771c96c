/*
 * Holds fixed composable content for a product detail screen: icon and text slot contents, 80dp
 * list spacers and grey skeleton blocks for list items. Each value is a property of an object, so
 * it is created once when the object is first used and the same lambda instance is passed on every
 * later use. No lambda captures outside state. Colours are read from ThemeColor inside each lambda
 * body, so they are fetched again on every composition rather than fixed at creation. No call
 * order is required between these values.
 */
package com.dalrorel.ty.ui.product

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.R
import com.dalrorel.ty.ui.theme.ThemeColor

object ComposableSingletonsProductDetailScreen {

    /**
     * The RowScope receiver is not used; the text takes its colour and style from whatever row
     * hosts it.
     */
    internal val `lambda$_675830798`: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u91cd\u8bd5"
        )
    }

    /**
     * No size modifier is given, so the size comes from Icon's own default rule rather than the
     * explicit 24dp used by the other icons.
     */
    internal val `lambda$_1696131720`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_back_arrow),
            contentDescription = "\u8fd4\u56de",
            tint = Color.White
        )
    }

    internal val `lambda$_1496896195`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_share),
            contentDescription = "\u5206\u4eab",
            modifier = Modifier.size(size = 24.dp),
            tint = Color.White
        )
    }

    /**
     * Only reserves 80dp of empty height in a lazy list; it is identical to the spacer further
     * down.
     */
    internal val `lambda$_195688281`: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(height = 80.dp))
    }

    /**
     * With a ratio of 1 and width matched first, the height equals the filled width, so a
     * 360dp-wide item becomes a 360dp square block.
     */
    internal val `lambda$1511971270`: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(ratio = 1f, matchHeightConstraintsFirst = false)
                .background(color = ThemeColor.getSkeletonPrimary())
        )
    }

    /**
     * A full-width 72dp bar drawn in the secondary skeleton colour, unlike the other blocks, which
     * use the primary one.
     */
    internal val `lambda$_1667545795`: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(height = 72.dp)
                .background(color = ThemeColor.getSkeletonSecondary())
        )
    }

    /**
     * The total height is 20 + 18 + 10 + 14 + 20 = 82dp: both paddings, two bars and one gap.
     */
    internal val `lambda$_701982978`: @Composable LazyItemScope.() -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = 16.dp,
                    vertical = 20.dp
                ),
            verticalArrangement = Arrangement.spacedBy(space = 10.dp)
        ) {
            // The fraction applies to the width left after the 16dp side padding; for 360dp this
            // gives 328 × 0.7 = 229.6dp.
            Box(
                modifier = Modifier
                    .fillMaxWidth(fraction = 0.7f)
                    .height(height = 18.dp)
                    .background(
                        color = ThemeColor.getSkeletonPrimary(),
                        shape = RoundedCornerShape(size = 6.dp)
                    )
            )
            // It is shorter than the bar above and gives 328 × 0.45 = 147.6dp at the same width.
            Box(
                modifier = Modifier
                    .fillMaxWidth(fraction = 0.45f)
                    .height(height = 14.dp)
                    .background(
                        color = ThemeColor.getSkeletonPrimary(),
                        shape = RoundedCornerShape(size = 6.dp)
                    )
            )
        }
    }

    internal val `lambda$263579839`: @Composable LazyItemScope.() -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = 16.dp,
                    vertical = 12.dp
                ),
            verticalArrangement = Arrangement.spacedBy(space = 12.dp)
        ) {
            // The range 0..<3 yields 0, 1 and 2, so three bars are drawn and the index is ignored.
            // The height is 3 × 32 + 2 × 12 + 24 = 144dp.
            for (it in 0..<3) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(height = 32.dp)
                        .background(
                            color = ThemeColor.getSkeletonPrimary(),
                            shape = RoundedCornerShape(size = 8.dp)
                        )
                )
            }
        }
    }

    /**
     * This has the same layout as the three-bar block above, but with taller, rounder cards: 3 ×
     * 180 + 2 × 12 + 24 = 588dp in total.
     */
    internal val `lambda$1229142656`: @Composable LazyItemScope.() -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = 16.dp,
                    vertical = 12.dp
                ),
            verticalArrangement = Arrangement.spacedBy(space = 12.dp)
        ) {
            for (it in 0..<3) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(height = 180.dp)
                        .background(
                            color = ThemeColor.getSkeletonPrimary(),
                            shape = RoundedCornerShape(size = 12.dp)
                        )
                )
            }
        }
    }

    internal val `lambda$_2100261823`: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(height = 80.dp))
    }

    /**
     * The tint follows the theme font colour instead of white, unlike the back and share icons.
     */
    internal val `lambda$_792078290`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_customer_service),
            contentDescription = "\u5ba2\u670d",
            modifier = Modifier.size(size = 24.dp),
            tint = ThemeColor.getFont()
        )
    }

    internal val `lambda$_1446119512`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_shopping_cart),
            contentDescription = "\u8d2d\u7269\u8f66",
            modifier = Modifier.size(size = 24.dp),
            tint = ThemeColor.getFont()
        )
    }

    /**
     * It is the only text here with an explicit size and weight; the other text inherits both.
     */
    internal val `lambda$316582784`: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u7acb\u5373\u8d2d\u4e70",
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
