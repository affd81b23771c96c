/*
 * Holds fixed composable lambdas for a group-buy merchant screen. They cover a back icon, a retry
 * label, a section heading, bottom spacers, a consult button and loading skeleton placeholders.
 * Each is a `val` on a singleton object, so every access returns the same lambda instance. The
 * receiver type of each lambda (`RowScope`, `LazyItemScope`, or none) fixes which slot it can
 * fill: button content, lazy list item, or plain content.
 */
package com.dalrorel.ty.ui.groupbuy

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.R
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.NotificationManager

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsGroupBuyMerchantScreen {
    /**
     * Uses the theme font color as the tint, and gives the icon a content description for
     * accessibility.
     */
    internal val `lambda$299170883`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_back_arrow),
            contentDescription = "返回",
            tint = ThemeColor.font,
        )
    }

    /**
     * The `RowScope` receiver lets this lambda serve directly as a `Button` content slot.
     */
    internal val `lambda$1171436845`: @Composable RowScope.() -> Unit = {
        Text(text = "重试")
    }

    internal val `lambda$-1749591979`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "团购商品",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            color = ThemeColor.font,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }

    /**
     * Provides a fixed 100dp gap as a lazy list item.
     */
    internal val `lambda$-663461839`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(100.dp))
    }

    /**
     * Clicking only shows a warning notification. Padding comes before height, so the 50dp applies
     * inside the padding and the total height is 12 + 50 + 32 = 94dp.
     */
    internal val `lambda$1290862300`: @Composable () -> Unit = {
        Button(
            onClick = {
                NotificationManager.showWarning(
                    "暂未开放",
                    "在线咨询功能稍后提供",
                )
            },
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(
                    top = 12.dp,
                    bottom = 32.dp,
                )
                .height(50.dp),
            shape = RoundedCornerShape(14.dp),
            colors =
                ButtonDefaults.buttonColors(
                    containerColor = ThemeColor.primary,
                    contentColor = ThemeColor.fonts,
                ),
            content = `lambda$117230828`,
        )
    }

    internal val `lambda$117230828`: @Composable RowScope.() -> Unit = {
        Text(
            text = "咨询",
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }

    internal val `lambda$-783956320`: @Composable LazyItemScope.() -> Unit = {
        MerchantHeaderSkeleton()
    }

    internal val `lambda$1924585289`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(12.dp))
        SkeletonSectionTitle(Modifier.padding(horizontal = 16.dp))
    }

    /**
     * The index argument is ignored, so every repeated placeholder card is identical.
     */
    internal val `lambda$420922999`: @Composable LazyItemScope.(Int) -> Unit = { _ ->
        MerchantProductSkeletonCard(Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
    }

    /**
     * The 48dp width makes this title placeholder narrower than the one in the product section.
     */
    internal val `lambda$1618950760`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(8.dp))
        SkeletonSectionTitle(Modifier.padding(horizontal = 16.dp).width(48.dp))
    }

    /**
     * As with the product cards, the index is unused and all review placeholder rows look the
     * same.
     */
    internal val `lambda$172440928`: @Composable LazyItemScope.(Int) -> Unit = { _ ->
        MerchantReviewSkeletonRow()
    }

    internal val `lambda$1313316231`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(120.dp))
    }
}
