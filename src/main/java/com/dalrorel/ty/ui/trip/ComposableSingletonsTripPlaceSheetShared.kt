/*
 * Holds a close icon and a close label as fixed composable lambdas. Only the label takes a
 * RowScope receiver, for button content.
 */
package com.dalrorel.ty.ui.trip

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Unlike the other icons, this one sets a contentDescription, so screen readers announce it. The
 * white tint is fixed and does not follow theme colors.
 */
internal val closeIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Close, contentDescription = "关闭", tint = Color.White)
}

internal val closeLabel: @Composable RowScope.() -> Unit = {
    Text(text = "关闭", fontWeight = FontWeight.Medium, fontSize = 15.sp)
}
