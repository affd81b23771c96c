/*
 * Makes a modifier clickable with no visual press indication, so taps only run the callback.
 */
package com.dalrorel.ty.ui.car

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * 提供无水波纹点击的 Modifier 扩展。
 * 避免点击时出现 Ripple 效果。
 */
@Composable
fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier {
    // Remembered so recomposition reuses one interaction source rather than creating a new one.
    val interactionSource = remember { MutableInteractionSource() }
    return this.clickable(
        interactionSource = interactionSource,
        indication = null, // 明确禁用水波纹
        onClick = onClick
    )
}
