/*
 * Shows a location's name as small text in the theme font colour, padded 12 dp horizontally and 8
 * dp vertically. The text is limited to a single line, so longer names do not wrap.
 */
package com.dalrorel.ty.ui.publish

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.ui.theme.ThemeColor

internal class QuickLocationLabel(
    private val location: QuickLocation
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = location.name,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            color = ThemeColor.font,
            fontSize = 12.sp,
            maxLines = 1
        )
    }
}
