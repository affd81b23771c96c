/*
 * Fixed Compose content for the four-level region picker sheet: a close icon, a "not supported"
 * label, and a notice dialog's title and confirm button. Each lambda is created once with the
 * object and reused on every use. None reads state.
 */
package com.dalrorel.ty.ui.address

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.ui.theme.ThemeColor

object ComposableSingletonsRegion4LevelPickerSheet {
    val lambda_774908046: @Composable (() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "关闭",
            tint = ThemeColor.font
        )
    }

    /**
     * The 8 by 4 dp padding is part of the label itself, so its spacing stays the same wherever it
     * is placed.
     */
    val lambda_793887041: @Composable (() -> Unit) = @Composable {
        Text(
            text = "暂不支持",
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = ThemeColor.fontSecondary,
            fontSize = 12.sp
        )
    }

    val lambda_136147034: @Composable (() -> Unit) = @Composable {
        Text("提示")
    }

    val lambda_2098421869: @Composable (RowScope.() -> Unit) = @Composable {
        Text("确定")
    }
}
