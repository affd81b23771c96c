/*
 * Supplies a search hint text and a search icon for the activity share sheet, each kept as one
 * lambda instance reused across recompositions.
 */
package com.dalrorel.ty.ui.active

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.dalrorel.ty.ui.theme.ThemeColor

/** Shared, capture-free composable lambdas used by the activity share sheet. */
object ComposableSingletonsActivityShareSheet {
  /**
   * Hint text about searching contacts, in the same ThemeColor.fontt as the icon below so the two
   * match.
   */
  internal val `lambda$1741674775`: @Composable () -> Unit = {
    Text(text = "搜索联系人", color = ThemeColor.fontt)
  }

  internal val `lambda$_214472138`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Search,

      contentDescription = "搜索",

      tint = ThemeColor.fontt
    )
  }
}
