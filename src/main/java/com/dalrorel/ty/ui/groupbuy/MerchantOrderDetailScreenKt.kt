/*
 * Holds one fixed close icon for a merchant order detail screen, built once as an object-level val
 * and reused.
 */
package com.dalrorel.ty.ui.groupbuy

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.dalrorel.ty.ui.theme.ThemeColor

internal object ComposableSingletonsMerchantOrderDetailScreenKt {
    /**
     * Uses the Material Close vector rather than a drawable resource, tinted with the font color.
     */
    val `lambda$1788003831`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "关闭",
            tint = ThemeColor.font,
        )
    }
}
