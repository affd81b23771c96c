/*
 * Holds the placeholder text and leading icon for a contact search field, built once as top-level
 * lambdas.
 */
package com.dalrorel.ty.ui.trip

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.dalrorel.ty.ui.theme.ThemeColor

internal val searchContactPlaceholderText: @Composable () -> Unit = {
    Text(text = "搜索联系人", color = ThemeColor.fontt)
}

/**
 * Icons.Default is the same set as Icons.Filled, so this draws the same glyph as searchIcon.
 */
internal val searchContactIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Search, contentDescription = null, tint = ThemeColor.fontt)
}
