/*
 * Draws one quick-location chip for the given list index. It is a rounded surface with a light
 * accent tint and thin accent border. Clicking it reports that location through
 * onLocationSelected, and its content is the location's label.
 */
package com.dalrorel.ty.ui.publish

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.dalrorel.ty.ui.theme.ThemeColor

internal class QuickLocationItem(
    private val items: List<QuickLocation>,
    private val onLocationSelected: (QuickLocation) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val loc = items[index]
        // Remembered on handler and location, so recomposition reuses the same click object
        // instead of creating a new one.
        val onClick = remember(onLocationSelected, loc) {
            QuickLocationClick(onLocationSelected, loc)
        }
        Surface(
            onClick = onClick,
            shape = RoundedCornerShape(12.dp),
            color = ThemeColor.accent.copy(alpha = 0.1f),
            border = BorderStroke(0.5.dp, ThemeColor.accent.copy(alpha = 0.3f))
        ) {
            QuickLocationLabel(loc)()
        }
    }
}
