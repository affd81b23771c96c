package com.dalrorel.ty.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.dalrorel.ty.ui.theme.ThemeColor

/**
 * Each lambda is a single shared instance held in this object, so a caller passing one as a button
 * slot hands over the same reference every recomposition instead of building a new one.
 */
internal object `ComposableSingletons$CustomContentManagementScreenKt` {
  internal val `lambda$-742968295`: @Composable (RowScope.() -> Unit) = { Text(text = "取消", color = ThemeColor.fontSecondary) }

  internal val `lambda$-1553687796`: @Composable (RowScope.() -> Unit) = { Text(text = "保存组件") }

  /**
   * Same content as the first cancel label but a separate instance; changing one does not change
   * the other.
   */
  internal val `lambda$1238193784`: @Composable (RowScope.() -> Unit) = { Text(text = "取消", color = ThemeColor.fontSecondary) }

  internal val `lambda$427474283`: @Composable (RowScope.() -> Unit) = { Text(text = "保存内容") }

  internal val `lambda$-1890292485`: @Composable (RowScope.() -> Unit) = { Text(text = "上移", fontSize = 12.sp) }

  internal val `lambda$-1677029006`: @Composable (RowScope.() -> Unit) = { Text(text = "下移", fontSize = 12.sp) }

  internal val `lambda$1348322099`: @Composable (RowScope.() -> Unit) = { Text(text = "移除", color = ThemeColor.fontSecondary, fontSize = 12.sp) }

  /**
   * A null contentDescription leaves this icon unlabelled for screen readers.
   */
  internal val `lambda$885966367`: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Close, contentDescription = null, tint = Color.White) }

  internal val `lambda$-1156549463`: @Composable (RowScope.() -> Unit) = { Text(text = "保存模块", fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
}
