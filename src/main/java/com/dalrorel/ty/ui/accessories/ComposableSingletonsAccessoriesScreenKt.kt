/*
 * Shared composable lambdas for the accessories screen: a close icon tinted with the theme font
 * colour, a skeleton row for placeholder list items, and a centred loading indicator row. Each is
 * a val field, so every read returns the same lambda instance.
 */
package com.dalrorel.ty.ui.accessories

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrorel.ty.ui.components.TyLoadingIndicator
import com.dalrorel.ty.ui.theme.ThemeColor

internal object ComposableSingletonsAccessoriesScreenKt {
    @JvmField
    val closeIcon: @Composable (() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "关闭",
            tint = ThemeColor.font,
        )
    }

    @JvmField
    val lambda_321137862: @Composable (LazyItemScope.(Int) -> Unit) = @Composable {
            // The index is ignored, so every placeholder slot renders an identical skeleton row.
            _,
        ->
        ProductRowSkeleton()
    }

    @JvmField
    val lambda_962872449: @Composable (LazyItemScope.() -> Unit) = @Composable {
        // Full-width row with 12dp above and below, centring the indicator both ways.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            TyLoadingIndicator()
        }
    }
}
