/*
 * Holds fixed pieces of the activity detail screen as composable lambdas stored in vals, so
 * callers can pass the same instance as slot content on every recomposition instead of building a
 * new one. The only outside things they read are ThemeColor and app resources. The receiver type
 * limits where each piece fits: RowScope pieces go only into row-scoped content slots, and
 * LazyItemScope pieces go only into lazy list items.
 */
package com.dalrorel.ty.ui.active

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Message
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

/** Shared, capture-free composable lambdas used by the activity detail screen. */
object ComposableSingletonsActiveDetailScreen {
  /**
   * Screen title at 17 sp and SemiBold, the same size and weight used for titles in the other
   * screens of this package.
   */
  internal val `lambda$_466472071`: @Composable () -> Unit = {
    Text(
      text = "活动详情",

      fontSize = 17.sp,

      fontWeight = FontWeight.SemiBold
    )
  }

  internal val `lambda$_1674743848`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,

      contentDescription = "返回",

      tint = ThemeColor.font
    )
  }

  /**
   * Loads a drawable through painterResource rather than using a vector from the Icons set, so
   * R.drawable.ic_share must exist in the app resources.
   */
  internal val `lambda$1011610988`: @Composable () -> Unit = {
    Icon(
      painter = painterResource(id = R.drawable.ic_share),

      contentDescription = "分享",

      tint = ThemeColor.font
    )
  }

  internal val `lambda$_1247177071`: @Composable RowScope.() -> Unit = {
    Text(
      text = "取消",

      color = ThemeColor.font
    )
  }

  internal val `lambda$_333095402`: @Composable () -> Unit = {
    Text(
      text = "删除活动",

      color = ThemeColor.font
    )
  }

  /**
   * Warning text that a deleted activity cannot be recovered, drawn in ThemeColor.fontt rather
   * than the ThemeColor.font used by the labels above.
   */
  internal val `lambda$_298271465`: @Composable () -> Unit = {
    Text(text = "删除后将无法恢复，确定要删除这个活动吗？", color = ThemeColor.fontt)
  }

  /**
   * A 12 dp vertical gap that can be placed as a lazy list item.
   */
  internal val `lambda$_599368312`: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(12.dp))
  }

  /**
   * Lays out a 13 dp icon, a 4 dp gap and a 12 sp SemiBold label in one row; the icon has a null
   * contentDescription, so accessibility services read only the label.
   */
  internal val `lambda$421456222`: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.Message, contentDescription = null,
        modifier = Modifier.size(13.dp))

    Spacer(modifier = Modifier.width(4.dp))

    Text(
      text = "私聊",

      fontSize = 12.sp,

      fontWeight = FontWeight.SemiBold
    )
  }

  internal val `lambda$_984319793`: @Composable RowScope.() -> Unit = {
    Text(text = "重试")
  }
}
