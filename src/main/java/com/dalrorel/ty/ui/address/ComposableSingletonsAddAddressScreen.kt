/*
 * Holds fixed, parameter-free Compose content for the add-address screen. Each property is a
 * lambda built once with the object, so a caller passing it into a slot reuses the same instance
 * on every recomposition. Lambdas with a RowScope receiver match Material3 button content slots,
 * and the plain ones fit title, text or icon slots. None reads state, so what they draw never
 * changes.
 */
package com.dalrorel.ty.ui.address

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.ui.theme.ThemeColor

object ComposableSingletonsAddAddressScreen {
    val lambda_1229748795: @Composable (() -> Unit) = @Composable {
        Text("提示")
    }

    /**
     * Medium weight at 14sp sets this paste-and-recognize label apart from the plain 14sp clear
     * label that follows.
     */
    val lambda_1403311833: @Composable (RowScope.() -> Unit) = @Composable {
        Text("粘贴并识别", fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }

    val lambda_2073659516: @Composable (RowScope.() -> Unit) = @Composable {
        Text("清空", fontSize = 14.sp)
    }

    /**
     * Tinted with fontSecondary, unlike the other close icon below, which uses ThemeColor.font.
     */
    val lambda_1022887709: @Composable (() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "关闭",
            tint = ThemeColor.fontSecondary
        )
    }

    val lambda_2020514566: @Composable (() -> Unit) = @Composable {
        Text("定位失败")
    }

    val lambda_2044695554: @Composable (RowScope.() -> Unit) = @Composable {
        Text("确定")
    }

    /**
     * Same "确定" text as the property above, but kept as a separate instance.
     */
    val lambda_702939085: @Composable (RowScope.() -> Unit) = @Composable {
        Text("确定")
    }

    val lambda_494490845: @Composable (() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "关闭",
            tint = ThemeColor.font
        )
    }

    val lambda_1762939368: @Composable (RowScope.() -> Unit) = @Composable {
        Text("保存", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }

    /**
     * Prompt to pick province, city and district, in secondary color at 14sp, like hint text.
     */
    val lambda_773598825: @Composable (() -> Unit) = @Composable {
        Text(
            text = "请选择省市区",
            color = ThemeColor.fontSecondary,
            fontSize = 14.sp
        )
    }
}
