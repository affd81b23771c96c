package com.dalrorel.ty.ui.car

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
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

// Shared stateless composable lambdas used by the car screen.
internal object `ComposableSingletons$CarScreenKt` {
  /**
   * Each value is created once when the object loads, so every use shares the same lambda
   * instance. The LazyItemScope receiver lets this spacer be placed only inside a lazy list item,
   * where it adds 30 dp of height.
   */
  internal val `lambda$-704720029`: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(30.dp))
  }

  internal val `lambda$975935156`: @Composable () -> Unit = {
    Text(text = "\u89e3\u7ed1\u7279\u65af\u62c9")
  }

  internal val `lambda$-2092786349`: @Composable () -> Unit = {
    Text(text = "\u786e\u5b9a\u8981\u89e3\u7ed1\u7279\u65af\u62c9\u8d26\u53f7\u5417\uff1f")
  }

  /**
   * The RowScope receiver means this lambda only fits a content slot that lays its children out in
   * a row.
   */
  internal val `lambda$1160971483`: @Composable RowScope.() -> Unit = {
    Text(
      text = "\u786e\u5b9a", color = ThemeColor.font)
  }

  /**
   * Uses fontSecondary rather than font, so this label reads as weaker than the one above.
   */
  internal val `lambda$-681504231`: @Composable RowScope.() -> Unit = {
    Text(
      text = "\u53d6\u6d88", color = ThemeColor.fontSecondary)
  }

  internal val `lambda$-2133652282`: @Composable () -> Unit = {
    Text(text = "\u56e2\u8d2d",
      fontSize = 16.sp,
      fontWeight = FontWeight.SemiBold)
  }

  internal val `lambda$-1129808268`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Close, contentDescription = "\u5173\u95ed",
      tint = ThemeColor.font)
  }

  /**
   * Loads the icon from a drawable resource and recolours it with the theme font colour.
   */
  internal val `lambda$-1060097195`: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_tesla_logo), contentDescription = "\u8ba4\u8bc1\u7279\u65af\u62c9",
      tint = ThemeColor.font)
  }

  /**
   * The three labels from here on share ThemeColor.fonts, not ThemeColor.font.
   */
  internal val `lambda$-880323749`: @Composable RowScope.() -> Unit = {
    Text(
      text = "\u7acb\u5373\u767b\u5f55", color = ThemeColor.fonts)
  }

  internal val `lambda$-998257115`: @Composable RowScope.() -> Unit = {
    Text(
      text = "\u91cd\u65b0\u8ba4\u8bc1", color = ThemeColor.fonts)
  }

  internal val `lambda$311127218`: @Composable RowScope.() -> Unit = {
    Text(
      text = "\u91cd\u8bd5", color = ThemeColor.fonts)
  }
}
