/*
 * Holds fixed Compose UI fragments (a title, close icons, button labels, an input placeholder) as
 * lambda values inside a nested singleton object. Each val is set once when the object is first
 * used, so every caller reuses the same lambda instance. The lambdas take no parameters and keep
 * no state, reading only theme colors.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.dalrorel.ty.ui.theme.ThemeColor

internal object ComposableSingletons {
    object ProfileEditScreenKt {
        val titleText: @Composable () -> Unit = {
            Text(
                text = "编辑资料",
                color = ThemeColor.font,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        /**
         * Draws nothing, so it can fill a required content slot with no visible output.
         */
        val emptyContent: @Composable () -> Unit = {}

        val closeIcon: @Composable () -> Unit = {
            Icon(Icons.Default.Close, contentDescription = "关闭", tint = ThemeColor.font)
        }

        /**
         * The RowScope receiver lets these labels be passed where a row-scoped content lambda is
         * expected, such as Material3 button content.
         */
        val confirmButtonText: @Composable RowScope.() -> Unit = {
            Text("确定")
        }

        val cancelButtonText: @Composable RowScope.() -> Unit = {
            Text("取消")
        }

        /**
         * Same icon, description and tint as closeIcon, but a separate lambda instance.
         */
        val closeIconSecond: @Composable () -> Unit = {
            Icon(Icons.Default.Close, contentDescription = "关闭", tint = ThemeColor.font)
        }

                    val cancelButtonTextSecond: @Composable RowScope.() -> Unit = {
                        Text("取消")
                    }

        val saveButtonText: @Composable RowScope.() -> Unit = {
            Text("保存")
        }

        /**
         * Colored with the theme's secondary font color rather than the main font color.
         */
        val inputPlaceholder: @Composable () -> Unit = {
            Text("请输入特友号", color = ThemeColor.fontSecondary)
        }

        /**
         * Unlike the other cancel labels, this one sets its own color, 15 sp size and medium
         * weight instead of inheriting the surrounding text style.
         */
        val cancelButtonTextSecondary: @Composable RowScope.() -> Unit = {
            Text("取消", color = ThemeColor.fontSecondary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        }

    }

}
