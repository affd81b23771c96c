/*
 * Holds fixed composable lambdas for a group-buy product detail view: white back and share icons,
 * centered empty-state texts for missing details and reviews, a loading spinner, 120dp spacers and
 * grey skeleton blocks used as placeholders. Each is a stateless val in an object, so it is built
 * once and every reference shares that instance. Most take a LazyItemScope receiver, so they only
 * run as lazy-list item content; the two icons take no receiver.
 */
package com.dalrorel.ty.ui.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.R
import com.dalrorel.ty.ui.components.TyLoadingIndicator
import com.dalrorel.ty.ui.theme.ThemeColor

@Suppress("ktlint")
object ComposableSingletonsGroupBuyProductDetailScreenKt {
    @JvmField
    val lambda_244120907: @Composable () -> Unit = { Icon(painterResource(R.drawable.ic_back_arrow), "返回", tint = Color.White) }

    @JvmField
    val lambda_1648543930: @Composable () -> Unit = { Icon(painterResource(R.drawable.ic_share), "分享", Modifier.size(24.dp), Color.White) }

    /**
     * The 40dp vertical padding gives the empty message its own height band inside the list.
     */
    @JvmField
    val lambda_1629716123: @Composable LazyItemScope.() -> Unit = { Text("暂无详情", modifier = Modifier.padding(horizontal = 16.dp, vertical = 40.dp), color = ThemeColor.fontSecondary, fontSize = 13.sp) }

    @JvmField
    val lambda_1770765981: @Composable LazyItemScope.() -> Unit = { Box(Modifier.fillMaxWidth().padding(vertical = 40.dp), contentAlignment = Alignment.Center) {
            TyLoadingIndicator(color = ThemeColor.font, strokeWidth = 2.dp)
        } }

    @JvmField
    val lambda_960885356: @Composable LazyItemScope.() -> Unit = { Column(Modifier.fillMaxWidth().padding(vertical = 40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("暂无评价", color = ThemeColor.fontSecondary, fontSize = 13.sp)
        } }

    @JvmField
    val lambda_410586755: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(120.dp)) }

    /**
     * aspectRatio ties height to width as width × 56 / 75, so a 375dp-wide list gives a 280dp-tall
     * block.
     */
    @JvmField
    val lambda_970734277: @Composable LazyItemScope.() -> Unit = { Box(Modifier.fillMaxWidth().aspectRatio(75f / 56f).background(ThemeColor.skeletonPrimary)) }

    @JvmField
    val lambda_1583218044: @Composable LazyItemScope.() -> Unit = { Box(Modifier.fillMaxWidth().height(68.dp).background(ThemeColor.skeletonSecondary)) }

    @JvmField
    val lambda_1755632125: @Composable LazyItemScope.() -> Unit = { Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Widths are fractions of the row after its 16dp side padding: on a 360dp screen,
            // 328dp × 0.8 = 262.4dp here and 164dp for the next bar.
            Box(Modifier.fillMaxWidth(0.8f).height(18.dp).background(ThemeColor.skeletonPrimary, RoundedCornerShape(6.dp)))
            Box(Modifier.fillMaxWidth(0.5f).height(14.dp).background(ThemeColor.skeletonPrimary, RoundedCornerShape(6.dp)))
        } }

    @JvmField
    val lambda_1928046206: @Composable LazyItemScope.() -> Unit = { Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Three 16dp bars spaced 12dp apart make the column 3×16 + 2×12 = 72dp tall.
            repeat(3) {
                Box(Modifier.fillMaxWidth().height(16.dp).background(ThemeColor.skeletonPrimary, RoundedCornerShape(6.dp)))
            }
        } }

    /**
     * Same spacer as lambda_410586755, but it is a separate instance.
     */
    @JvmField
    val lambda_2100460287: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(120.dp)) }
}
