/*
 * Provides a single close icon for the activity payment sheet, tinted ThemeColor.fontt and given
 * an accessibility label, kept as one reusable lambda instance.
 */
package com.dalrorel.ty.ui.active

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.dalrorel.ty.ui.theme.ThemeColor

/** Shared, capture-free composable lambdas used by the activity payment sheet. */
object ComposableSingletonsActiveJoinPaymentSheet {
  internal val `lambda$395026038`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Close,

      contentDescription = "关闭",

      tint = ThemeColor.fontt
    )
  }
}
