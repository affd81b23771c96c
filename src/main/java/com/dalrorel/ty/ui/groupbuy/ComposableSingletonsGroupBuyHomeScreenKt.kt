/*
 * Keeps six fixed composable lambdas as vals on one object, so each lambda is created once and
 * every caller reuses that same instance. Four run in a lazy list item scope: a custom content
 * slot, a loading skeleton, an empty view and a blank spacer. Two run in a row scope and show
 * short text labels. None holds state, so callers may use them in any order.
 */
package com.dalrorel.ty.ui.groupbuy

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrorel.ty.ui.components.CustomContentSlotHost
import com.dalrorel.ty.ui.components.ProgressiveSkeletonList
import com.dalrorel.ty.ui.theme.ThemeColor

/**
 * 团购首页中复用的固定可组合内容。
 */
internal object ComposableSingletonsGroupBuyHomeScreenKt {
    /**
     * 自定义内容区，插槽名 groupbuy_home_top。
     */
    val lambda_777401275: @Composable LazyItemScope.() -> Unit = {
        CustomContentSlotHost(
            slotKey = "groupbuy_home_top",
            horizontalPadding = 16.dp
        )
    }

    /**
     * Six placeholder cards with two lines each stand in while the list loads.
     */
    val lambda_449881239: @Composable LazyItemScope.() -> Unit = {
        ProgressiveSkeletonList(
            count = 6,
            itemSpacing = 12.dp,
            horizontalPadding = 16.dp,
            cornerRadius = 8.dp,
            lineCount = 2
        )
    }

    /**
     * Shows EmptyGroupBuyView as a whole list item; it passes no arguments, so that view alone
     * decides what is drawn.
     */
    val lambda_508811968: @Composable LazyItemScope.() -> Unit = {
        EmptyGroupBuyView()
    }

    /**
     * Takes up 100 dp of vertical space as its own list item while drawing nothing.
     */
    val lambda_1890868414: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(100.dp))
    }

    /**
     * Draws its label at 13 sp in the default text color, unlike the label below.
     */
    val lambda_1841481429: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u5f00\u542f\u5b9a\u4f4d",
            fontSize = 13.sp
        )
    }

    /**
     * Matches the size of the label above but uses ThemeColor.fontSecondary, so the two labels
     * differ only in text and color.
     */
    val lambda_731149368: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u5207\u6362\u6392\u5e8f",
            color = ThemeColor.fontSecondary,
            fontSize = 13.sp
        )
    }

}
