/*
 * Draws TyLoadingIndicator as a square. Only indicatorSize reaches the modifier, but it defaults
 * to size, so passing either one sets the edge length.
 */
package com.dalrorel.ty.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 加载视图：统一的 Loading 指示器，[size] 与 [indicatorSize] 都是指示器的边长（调用方两种写法都有）。
 */
@Composable
fun LoadingView(
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
    indicatorSize: Dp = size
) {
    TyLoadingIndicator(modifier = modifier.size(indicatorSize))
}
