package com.dalrorel.ty.utils

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrorel.ty.ui.theme.ThemeColor

/**
 * 关闭按钮图标
 */
@Composable
fun NotificationCloseIcon() {
    // A 12 dp close icon; the content description labels it for screen readers.
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "关闭",
        modifier = Modifier.size(12.dp),
        tint = ThemeColor.fontSecondary
    )
}
