package com.dalrorel.ty.ui.active

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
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

/** Shared, capture-free composable lambdas used by the activity list screen. */
object `ComposableSingletons$ActiveListScreenKt` {
  /**
   * Title text for the list screen's top bar.
   */
  internal val `lambda$1598505208`: @Composable () -> Unit = {
    Text(
      text = "活动动态",

      fontSize = 17.sp,

      fontWeight = FontWeight.SemiBold
    )
  }

  /**
   * Back icon from a drawable resource, sized explicitly to 20 dp, so it does not take the default
   * icon size.
   */
  internal val `lambda$_2141986985`: @Composable () -> Unit = {
    Icon(
      painter = painterResource(id = R.drawable.ic_back_arrow),

      contentDescription = "返回",

      modifier = Modifier.size(20.dp),

      tint = ThemeColor.font
    )
  }

  /**
   * Footer cell for the staggered grid, shown while the next page loads.
   */
  internal val `lambda$_980988405`: @Composable LazyStaggeredGridItemScope.() -> Unit = {
    LoadingFooter()
  }

  /**
   * Footer cell for the staggered grid, shown once no more pages remain.
   */
  internal val `lambda$_1982044276`: @Composable LazyStaggeredGridItemScope.() -> Unit = {
    EndFooter()
  }

  /**
   * Skeleton placeholder cell; the grid passes in the item index, so each placeholder knows its
   * position.
   */
  internal val `lambda$_1478906248`: @Composable LazyStaggeredGridItemScope.(Int) -> Unit = { index ->
    ActiveListSkeletonCard(index)
  }

  /**
   * Reload button label, shown after a load fails.
   */
  internal val `lambda$_600031029`: @Composable RowScope.() -> Unit = {
    Text(text = "重新加载")
  }
}
