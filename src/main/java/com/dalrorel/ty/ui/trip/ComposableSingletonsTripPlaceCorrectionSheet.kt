/*
 * Holds fixed composable lambdas for the place-correction sheet. The button labels take a RowScope
 * receiver, which matches a Material 3 button's content slot, while the icon and placeholder
 * lambdas take no receiver. Each is a top-level val, so its lambda is built once and the same
 * instance is reused wherever it is passed.
 */
package com.dalrorel.ty.ui.trip

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.ui.theme.ThemeColor

internal val uploadLabel: @Composable RowScope.() -> Unit = {
    Text(text = "上传", fontWeight = FontWeight.Bold, fontSize = 12.sp)
}

/**
 * The contentDescription is null, so accessibility services skip this icon and nearby text must
 * carry its meaning.
 */
internal val checkIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Check, contentDescription = null)
}

internal val confirmTypeLabel: @Composable RowScope.() -> Unit = {
    Text(text = "确认类型", fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
}

internal val correctPlaceLabel: @Composable RowScope.() -> Unit = {
    Text(text = "纠正地点", fontWeight = FontWeight.Bold, fontSize = 12.sp)
}

/**
 * Both search-field lambdas use ThemeColor.fontt, so the placeholder and the icon share one color.
 */
internal val searchPlaceholderText: @Composable () -> Unit = {
    Text(text = "搜索正确的地点名称", color = ThemeColor.fontt)
}

internal val searchIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Search, contentDescription = null, tint = ThemeColor.fontt)
}
