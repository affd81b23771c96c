/*
 * Holds two fixed composable lambdas for the place-detail sheet: a small tinted tag with no
 * receiver, and a bold RowScope label for button content.
 */
package com.dalrorel.ty.ui.trip

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.ui.theme.ThemeColor

internal val aiGenerateLabel: @Composable () -> Unit = {
    Text(text = "AI生成", color = ThemeColor.fontt, fontSize = 12.sp)
}

internal val navigateLabel: @Composable RowScope.() -> Unit = {
    Text(text = "导航", fontWeight = FontWeight.Bold, fontSize = 16.sp)
}
