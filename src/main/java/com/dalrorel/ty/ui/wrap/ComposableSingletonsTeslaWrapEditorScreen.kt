package com.dalrorel.ty.ui.wrap

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.ui.theme.ThemeColor

/**
 * Label of the cancel text button.
 */
internal val `textButtonLabel`: @Composable RowScope.() -> Unit = {
    Text(
        text = "\u53d6\u6d88",
        color = ThemeColor.font,
        fontSize = 14.sp
    )
}

/**
 * Close icon tinted with the theme font color.
 */
internal val `closeIcon`: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "\u5173\u95ed",
        tint = ThemeColor.font
    )
}
