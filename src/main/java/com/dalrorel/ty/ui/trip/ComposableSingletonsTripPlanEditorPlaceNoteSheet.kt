@file:Suppress("unused", "PropertyName", "functionName")

package com.dalrorel.ty.ui.trip

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.dalrorel.ty.ui.theme.ThemeColor

object ComposableSingletonsTripPlanEditorPlaceNoteSheetKt {
    /**
     * Close icon for the note sheet; the string is its content description for accessibility.
     */
    internal val `lambda$1538014378`: @Composable () -> Unit = composableLambdaInstance(
        key = 1538014378,
        tracked = false,
        block = @Composable { Icon(Icons.Filled.Close, "关闭", tint = ThemeColor.font) },
    ) as @Composable () -> Unit

    internal val `lambda$-184379934`: @Composable () -> Unit = composableLambdaInstance(
        key = -184379934,
        tracked = false,
        block = @Composable { Text("添加备注", color = ThemeColor.fontSecondary) },
    ) as @Composable () -> Unit

    /**
     * This label inherits its colour from the enclosing button, while the next one sets an
     * explicit font colour.
     */
    internal val `lambda$-309656935`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = -309656935,
        tracked = false,
        block = @Composable fun RowScope.() { Text("完成", fontSize = 16.sp, fontWeight = FontWeight.Bold) },
    ) as @Composable RowScope.() -> Unit

    internal val `lambda$990488498`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 990488498,
        tracked = false,
        block = @Composable fun RowScope.() { Text("完成", color = ThemeColor.font, fontSize = 16.sp, fontWeight = FontWeight.SemiBold) },
    ) as @Composable RowScope.() -> Unit
}
