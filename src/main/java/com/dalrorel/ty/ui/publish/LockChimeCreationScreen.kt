package com.dalrorel.ty.ui.publish

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrorel.ty.ui.components.TyLoadingIndicator
import com.dalrorel.ty.ui.theme.ThemeColor

private val closeIconA = @Composable {
    Icon(Icons.Default.Close, contentDescription = "关闭", tint = ThemeColor.font)
}
/**
 * Sized to 16dp in the secondary color, smaller and quieter than the close icon.
 */
private val clearIcon = @Composable {
    Icon(
        Icons.Default.Clear,
        contentDescription = "清除",
        modifier = Modifier.size(16.dp),
        tint = ThemeColor.fontSecondary
    )
}
/**
 * RowScope receiver lets this be passed directly as a button content slot.
 */
private val cancelText: @Composable RowScope.() -> Unit = {
    Text("取消", color = ThemeColor.fontSecondary)
}
/**
 * Takes LazyItemScope so it can be passed straight as an item body; the 16dp vertical padding
 * keeps the indicator clear of neighbouring items.
 */
private val loadingItem: @Composable LazyItemScope.() -> Unit = {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 16.dp),
        contentAlignment = Alignment.Center
    ) {
        TyLoadingIndicator(
            strokeWidth = 2.dp,
            color = ThemeColor.fontSecondary
        )
    }
}
/**
 * Smaller 12sp accent text for a secondary action next to a chosen item.
 */
private val reselectText: @Composable RowScope.() -> Unit = {
    Text("重新选择", color = ThemeColor.accent, fontSize = 12.sp)
}
