/*
 * Supplies the title and back-arrow icon for the activity order detail screen as lambdas created
 * once, so the same instances are reused across recompositions.
 */
package com.dalrorel.ty.ui.active

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.ui.theme.ThemeColor

/** Shared, capture-free composable lambdas used by the activity order detail screen. */
object ComposableSingletonsActiveJoinOrderDetailScreen {
  internal val `lambda$150547645`: @Composable () -> Unit = {
    Text(
      text = "活动订单详情",

      fontSize = 17.sp,

      fontWeight = FontWeight.SemiBold
    )
  }

  /**
   * Uses Icons.Default.ArrowBack, which does not flip in right-to-left layouts, unlike the
   * AutoMirrored arrow used for back icons in the other screens.
   */
  internal val `lambda$173452444`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.ArrowBack,

      contentDescription = "返回",

      tint = ThemeColor.font
    )
  }
}
