/*
 * Holds four shared composables for the place-note sheet: a close icon, a dimmed prompt and two
 * "完成" label variants, each created once and reused.
 */
@file:Suppress("unused", "PropertyName", "functionName")

package com.dalrorel.ty.ui.trip

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.dalrorel.ty.ui.theme.ThemeColor

object ComposableSingletonsTripPlanEditorPlaceNoteSheetKt {
    /**
     * The content description "关闭" gives screen readers a name for the icon; the tint follows the
     * theme's main font colour.
     */
    internal val `lambda$1538014378`: @Composable () -> Unit = { Icon(Icons.Filled.Close, "关闭", tint = ThemeColor.font) }

    /**
     * Takes no receiver and is dimmed with the secondary font colour.
     */
    internal val `lambda$-184379934`: @Composable () -> Unit = { Text("添加备注", color = ThemeColor.fontSecondary) }

    /**
     * Sets no colour, so it inherits the enclosing content colour, unlike the variant below.
     */
    internal val `lambda$-309656935`: @Composable RowScope.() -> Unit = { Text("完成", fontSize = 16.sp, fontWeight = FontWeight.Bold) }

    /**
     * Fixes the colour to the theme font and uses SemiBold instead of Bold.
     */
    internal val `lambda$990488498`: @Composable RowScope.() -> Unit = { Text("完成", color = ThemeColor.font, fontSize = 16.sp, fontWeight = FontWeight.SemiBold) }
}
