/*
 * Renders a centered empty-state placeholder: a tinted icon above a title and an optional
 * subtitle. UnifiedEmptyState places UnifiedEmptyStateIcon inside a centered Column and sizes and
 * pads the icon from its own parameters. The icon function can also be used alone with its own
 * modifier and tint.
 */
package com.dalrorel.ty.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.R
import com.dalrorel.ty.ui.theme.ThemeColor

/**
 * The icon is decorative (null contentDescription), so screen readers skip it, and its tint
 * defaults to the secondary font color.
 */
@Composable
fun UnifiedEmptyStateIcon(
    modifier: Modifier = Modifier,
    color: Color = ThemeColor.fontSecondary
) {
    Icon(
        painter = painterResource(id = R.drawable.ic_empty_state),
        contentDescription = null,
        modifier = modifier,
        tint = color
    )
}

@Composable
fun UnifiedEmptyState(
    title: String,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
    iconSize: Dp = 56.dp,
    titleColor: Color = ThemeColor.font,
    subtitleColor: Color = ThemeColor.fontSecondary,
    spacing: Dp = 12.dp
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The icon gets half of spacing as bottom padding, so the default 12.dp leaves 6.dp below
        // it; the caller's modifier goes to the Column, not the icon.
        UnifiedEmptyStateIcon(
            modifier = Modifier
                .padding(bottom = spacing / 2)
                .size(iconSize)
        )
        Text(
            text = title,
            color = titleColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium
        )
        // A null, empty or whitespace-only subtitle drops both the spacer and the text, leaving
        // the title alone.
        if (!subtitle.isNullOrBlank()) {
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = subtitle,
                color = subtitleColor,
                fontSize = 13.sp
            )
        }
    }
}
