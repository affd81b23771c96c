/*
 * Holds the fixed pieces of the registrations list screen as lambdas created once, so passing them
 * as slot content does not build a new lambda on each recomposition. Besides the title and back
 * icon, it provides two LazyItemScope blocks meant as list items, a small loading indicator and an
 * END marker. It also provides a RowScope label for reloading.
 */
package com.dalrorel.ty.ui.active

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.ui.components.TyLoadingIndicator
import com.dalrorel.ty.ui.theme.ThemeColor

/** Shared, capture-free composable lambdas used by the "my registrations" list screen. */
object ComposableSingletonsMyActiveJoinListScreen {
  internal val `lambda$_1267211585`: @Composable () -> Unit = {
    Text(
      text = "我的报名",

      fontSize = 17.sp,

      fontWeight = FontWeight.SemiBold
    )
  }

  internal val `lambda$1521080000`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,

      contentDescription = "返回",

      tint = ThemeColor.font
    )
  }

  /**
   * Centres an 18 dp TyLoadingIndicator in the accent color, with 2 dp as its third argument,
   * across the full width, and leaves 10 dp of space below it.
   */
  internal val `lambda$444223823`: @Composable LazyItemScope.() -> Unit = {
    Column(modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally) {
      TyLoadingIndicator(
          Modifier.size(18.dp),
          ThemeColor.accent,
          2.dp
      )

      Spacer(modifier = Modifier.height(10.dp))
    }
  }

  /**
   * Centred END label with 18 dp of padding above and below. Its color is ThemeColor.fontt at 80
   * percent alpha; copy returns a new Color, so the shared theme color is left unchanged.
   */
  internal val `lambda$1453914936`: @Composable LazyItemScope.() -> Unit = {
    Text(text = "END",

        modifier = Modifier.fillMaxWidth().padding(vertical = 18.dp),

        fontSize = 12.sp, fontWeight = FontWeight.SemiBold,

        color = ThemeColor.fontt.copy(alpha = 0.8f), textAlign = TextAlign.Center)
  }

  /**
   * Reload label; its RowScope receiver means it fits only row-scoped content slots.
   */
  internal val `lambda$_690293041`: @Composable RowScope.() -> Unit = {
    Text(text = "重新加载")
  }
}
