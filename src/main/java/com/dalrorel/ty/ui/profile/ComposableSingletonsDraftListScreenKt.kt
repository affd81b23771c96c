/*
 * Holds ten composable lambdas as fields of one object. Each one is created once, when the object
 * initializes, and the same instance can then be handed to the draft list screen wherever content
 * is needed. Two of them take no receiver: the title text and the back-arrow icon. The row-scoped
 * ones supply button labels. The grid-scoped ones supply the skeleton, the loading item and the
 * end-of-list item. Every color is read from ThemeColor, so a theme change restyles them all.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.R
import com.dalrorel.ty.ui.theme.ThemeColor

/** 草稿箱页面中复用的 Composable lambda */
object `ComposableSingletons$DraftListScreenKt` {
    internal val `lambda$520976489`: @Composable () -> Unit = {
          Text("草稿箱", color = ThemeColor.font, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }

    /**
     * contentDescription gives screen readers a label, since the icon itself has no text.
     */
    internal val `lambda$_957695864`: @Composable () -> Unit = {
          Icon(painter = painterResource(R.drawable.ic_back_arrow), contentDescription = "返回", tint = ThemeColor.font)
    }

    /**
     * The RowScope receiver means this label can only fill a Row-scoped slot. Its 13.sp size sets
     * it apart from the unsized 删除 label in lambda$1948149875.
     */
    internal val `lambda$_355540963`: @Composable RowScope.() -> Unit = {
          Text("删除", color = ThemeColor.logoColor, fontSize = 13.sp)
    }

    internal val `lambda$_1648839405`: @Composable RowScope.() -> Unit = {
          Text("选择", color = ThemeColor.font, fontSize = 13.sp)
    }

    /**
     * Wraps DraftSkeletonGrid so it can be placed as a single item inside a lazy staggered grid.
     */
    internal val `lambda$155425530`: @Composable LazyStaggeredGridItemScope.() -> Unit = {
          DraftSkeletonGrid()
    }

    internal val `lambda$669195761`: @Composable LazyStaggeredGridItemScope.() -> Unit = {
          Text("加载中...", modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp), color = ThemeColor.fontSecondary, fontSize = 12.sp, textAlign = TextAlign.Center)
    }

    /**
     * Matches the loading item except for its padding: 20.dp top and bottom instead of 16.dp.
     */
    internal val `lambda$111211698`: @Composable LazyStaggeredGridItemScope.() -> Unit = {
          Text("没有更多草稿了", modifier = Modifier.fillMaxWidth().padding(vertical = 20.dp), color = ThemeColor.fontSecondary, fontSize = 12.sp, textAlign = TextAlign.Center)
    }

    /**
     * With no fontSize given, this text uses the size from the surrounding text style.
     */
    internal val `lambda$1948149875`: @Composable RowScope.() -> Unit = {
          Text("删除", color = ThemeColor.logoColor)
    }

    internal val `lambda$_417885195`: @Composable RowScope.() -> Unit = {
          Text("取消", color = ThemeColor.fontSecondary)
    }

    internal val `lambda$630574394`: @Composable () -> Unit = {
          Text("删除草稿", color = ThemeColor.font, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}
