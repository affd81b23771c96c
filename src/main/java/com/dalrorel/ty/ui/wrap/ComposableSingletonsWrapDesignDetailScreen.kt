package com.dalrorel.ty.ui.wrap

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.ui.theme.ThemeColor

/**
 * Empty secondary-colored text item, padded at start and top.
 */
internal val `wrapDesignDetailItem`: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "",
        modifier = Modifier.padding(start = 12.dp, top = 8.dp),
        color = ThemeColor.fontSecondary,
        fontSize = 12.sp
    )
}
