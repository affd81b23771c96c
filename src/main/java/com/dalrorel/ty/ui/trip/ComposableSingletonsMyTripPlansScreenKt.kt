/*
 * Holds fixed composable lambdas for a trip-plans screen as fields of one object, so each UI
 * fragment is built once and the same instance can be reused wherever a slot lambda is expected.
 * The fragments share no state and need no call order. Receivers differ: plain lambdas, RowScope
 * ones for row-content slots, and LazyItemScope ones for lazy-list items.
 */
package com.dalrorel.ty.ui.trip

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.R
import com.dalrorel.ty.ui.components.TyLoadingIndicator
import com.dalrorel.ty.ui.theme.ThemeColor

internal object ComposableSingletonsMyTripPlansScreenKt {
  /**
   * No color is passed, so the text takes the surrounding default content color.
   */
  internal val `lambda$-335757083`: @Composable () -> Unit = {
      ->
    Text(text = "我的行程", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
  }

  /**
   * The content description gives screen readers a label for the back icon.
   */
  internal val `lambda$572413286`: @Composable () -> Unit = {
      ->
    Icon(painter = painterResource(id = R.drawable.ic_back_arrow), contentDescription =
        "返回", modifier = Modifier.size(20.dp), tint = ThemeColor.getFont())
  }

  internal val `lambda$1532213584`: @Composable () -> Unit = {
      ->
    Text(text = "删除行程", color = ThemeColor.getFont())
  }

  /**
   * Uses the accent color to set the confirming action apart from the neutral cancel label below.
   */
  internal val `lambda$1840679287`: @Composable RowScope.() -> Unit = {
      ->
    Text(text = "删除", color = ThemeColor.getAccent())
  }

  internal val `lambda$-1485014347`: @Composable RowScope.() -> Unit = {
      ->
    Text(text = "取消", color = ThemeColor.getFontt())
  }

  /**
   * Receives the lazy-list item index and passes it on, so each placeholder card knows its
   * position.
   */
  internal val `lambda$1145717415`: @Composable LazyItemScope.(Int) -> Unit = {
      index: Int ->
    TripPlanSummarySkeletonCard(index, modifier = Modifier.padding(vertical = 8.dp))
  }

  internal val `lambda$1929691916`: @Composable LazyItemScope.() -> Unit = {
      ->
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally)
        {
      // Sits under the 16dp top padding, and the spacer after it adds 10dp more below the
      // indicator.
      TyLoadingIndicator(modifier = Modifier.size(18.dp), color = ThemeColor.getAccent(),
          strokeWidth = 2.dp)
      Spacer(modifier = Modifier.height(10.dp))
    }
  }

  /**
   * At 0.8 alpha the marker is dimmed relative to normal text.
   */
  internal val `lambda$1371707853`: @Composable LazyItemScope.() -> Unit = {
      ->
    Text(text = "END", modifier = Modifier.fillMaxWidth().padding(vertical = 18.dp), color = ThemeColor.getFontt().copy(alpha = 0.8F), fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.8.sp, textAlign = TextAlign.Center)
  }

  internal val `lambda$652732709`: @Composable RowScope.() -> Unit = {
      ->
    Text(text = "创建行程", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
  }
}
