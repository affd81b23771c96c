package com.dalrorel.ty.ui.order

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** 关闭图标的样式：HEADER 为面板标题栏的关闭按钮。 */
enum class TyCloseIconShape { HEADER }

/** 关闭图标 */
@Composable
fun TyCloseGlyphIcon(modifier: Modifier, iconShape: TyCloseIconShape, tint: Color) {
    Icon(Icons.Filled.Close, contentDescription = "关闭", modifier = modifier, tint = tint)
}
