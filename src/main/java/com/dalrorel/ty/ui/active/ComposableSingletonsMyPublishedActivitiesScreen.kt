/*
 * Supplies the fixed pieces of the my-activities screen as lambdas created once. They are a
 * loading indicator in the accent color, the screen title, the back icon and a create-activity
 * label.
 */
package com.dalrorel.ty.ui.active

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.ui.components.TyLoadingIndicator
import com.dalrorel.ty.ui.theme.ThemeColor

/** Shared, capture-free composable lambdas used by the "my activities" screen. */
object ComposableSingletonsMyPublishedActivitiesScreen {
  /**
   * Passes only color by name, so any other TyLoadingIndicator parameters take their defaults,
   * unlike the explicit 18 dp call in the registrations list.
   */
  internal val `lambda$_1395250805`: @Composable () -> Unit = {
    TyLoadingIndicator(color = ThemeColor.accent)
  }

  internal val `lambda$_769660310`: @Composable () -> Unit = {
    Text(
      text = "我的活动",

      fontSize = 17.sp,

      fontWeight = FontWeight.SemiBold
    )
  }

  internal val `lambda$_735628373`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,

      contentDescription = "返回",

      tint = ThemeColor.font
    )
  }

  /**
   * Create-activity label drawn in ThemeColor.fonts, a color the other labels here do not use.
   */
  internal val `lambda$100025858`: @Composable RowScope.() -> Unit = {
    Text(text = "创建活动", color = ThemeColor.fonts)
  }
}
