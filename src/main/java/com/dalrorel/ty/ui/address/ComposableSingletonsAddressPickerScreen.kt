/*
 * Fixed Compose content for the address picker screen, covering adding, closing, deleting, and
 * editing addresses and the default badge. Each value is a lambda created once with the object, so
 * passing it to a slot keeps the same instance across recompositions. Lambdas with a RowScope
 * receiver suit button content, and the others suit icon, title or text slots. None takes
 * parameters or reads state.
 */
package com.dalrorel.ty.ui.address

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.ui.theme.ThemeColor

object ComposableSingletonsAddressPickerScreen {
    val lambda_584448555: @Composable (() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = "添加",
            tint = ThemeColor.primary
        )
    }

    val lambda_1282442817: @Composable (RowScope.() -> Unit) = @Composable {
        Text("添加地址", fontSize = 16.sp, fontWeight = FontWeight.Medium)
    }

    val lambda_1491799788: @Composable (() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "关闭",
            tint = ThemeColor.font
        )
    }

    /**
     * Uses a literal color instead of a ThemeColor entry; the smaller row delete action below
     * repeats the same value.
     */
    val lambda_1328897383: @Composable (RowScope.() -> Unit) = @Composable {
        Text("删除", color = Color(0xFFFF3B30))
    }

    val lambda_1608469727: @Composable (() -> Unit) = @Composable {
        Text("确定要删除这个地址吗？")
    }

    val lambda_552649829: @Composable (RowScope.() -> Unit) = @Composable {
        Text("取消")
    }

    val lambda_150890144: @Composable (() -> Unit) = @Composable {
        Text("删除地址")
    }

    /**
     * Small badge label: 9sp, 4 by 1 dp padding, and the theme background color as its text color,
     * not a font color.
     */
    val lambda_1091660816: @Composable (() -> Unit) = @Composable {
        Text(
            text = "默认",
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp),
            color = ThemeColor.bg,
            fontSize = 9.sp,
            fontWeight = FontWeight.Medium
        )
    }

    val lambda_1811362267: @Composable (RowScope.() -> Unit) = @Composable {
        Text("删除", color = Color(0xFFFF3B30), fontSize = 14.sp)
    }

    /**
     * Edit takes ThemeColor.primary, the same tint as the add icon, while delete keeps its literal
     * color.
     */
    val lambda_35891530: @Composable (RowScope.() -> Unit) = @Composable {
        Text("编辑", color = ThemeColor.primary, fontSize = 14.sp)
    }
}
