/*
 * Keeps two composable lambdas on one object, so each is built once and then reused by the follow
 * list: a back-arrow icon and a loading item. The loading item takes a LazyItemScope receiver,
 * which means it only fits lazy list content. The draft list's matching item uses a staggered grid
 * scope instead.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.R
import com.dalrorel.ty.ui.theme.ThemeColor

/** 关注列表页面中复用的 Composable lambda */
object ComposableSingletonsFollowListScreenKt {
    internal val `lambda$633507066`: @Composable () -> Unit = {
          Icon(painter = painterResource(R.drawable.ic_back_arrow), contentDescription = "返回", tint = ThemeColor.font)
    }

    /**
     * fillMaxWidth together with TextAlign.Center keeps the text centered across the full width of
     * the list. The 16.dp vertical padding sets the item's height.
     */
    internal val `lambda$227134399`: @Composable LazyItemScope.() -> Unit = {
          Text("加载中...", modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp), color = ThemeColor.fontSecondary, fontSize = 12.sp, textAlign = TextAlign.Center)
    }
}
