package com.dalrorel.ty.ui.publish

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.dalrorel.ty.ui.theme.ThemeColor

/**
 * Private to this file, so it does not clash with the same-named value in other files of the
 * package.
 */
private val closeIconA = @Composable {
    Icon(Icons.Default.Close, contentDescription = "关闭", tint = ThemeColor.font)
}
/**
 * White tint, for use where the close icon sits over dark content rather than the themed font
 * color.
 */
private val closeIconWhite = @Composable {
    Icon(Icons.Default.Close, contentDescription = "关闭", tint = Color.White)
}
