/*
 * Holds the video detail screen's slot content as lambda fields of a singleton. Each lambda is
 * built once, so callers pass the same instance into icon, placeholder and label slots on every
 * recomposition. Most entries are icons whose content description is their accessible label. None
 * take parameters, so a change here reaches every caller.
 */
package com.dalrorel.ty.ui.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalrorel.ty.R
import com.dalrorel.ty.ui.theme.ThemeColor

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsVideoDetailScreen {
    @JvmField
    val backIcon: @Composable () -> Unit =
        @Composable {
            Icon(painterResource(R.drawable.ic_back_arrow), "返回", tint = androidx.compose.ui.graphics.Color.White)
        }

    @JvmField
    val exitFullscreenIcon: @Composable () -> Unit =
        @Composable {
            // No tint is given, so this icon takes the surrounding content color, unlike the white
            // icons around it.
            Icon(
                Icons.Filled.Close,
                "退出清屏",
            )
        }

    @JvmField
    val closeIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                Icons.Filled.Close,
                "关闭",
                modifier = Modifier.size(20.dp),
                tint = androidx.compose.ui.graphics.Color.White,
            )
        }

    /**
     * Matches closeIcon, but its white is set to 92% alpha so it blends slightly into what lies
     * behind.
     */
    @JvmField
    val translucentCloseIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                Icons.Filled.Close,
                contentDescription = "关闭",
                modifier = Modifier.size(20.dp),
                tint = Color.White.copy(alpha = 0.92f),
            )
        }

    @JvmField
    val commentPlaceholder: @Composable () -> Unit =
        @Composable {
            // Dimmed to 60% white so it reads as a hint rather than as typed text.
            Text("说点什么…", color = Color.White.copy(alpha = 0.6f))
        }

    /**
     * The RowScope receiver lets it be passed where content runs inside a Row, such as a Material
     * button's content slot.
     */
    @JvmField
    val sendLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("发送", color = ThemeColor.accent, fontWeight = FontWeight.SemiBold)
        }
}
