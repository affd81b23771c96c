/*
 * Renders one selectable row of a lazy option list, followed by a faint divider, with each pair
 * read as value first and label second.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dalrorel.ty.ui.theme.ThemeColor

internal class OptionItemContent(
    private val items: List<Pair<String, String>>,
    private val selected: String,
    private val onSelect: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val option = items[index]
        val (value, label) = option
        // Keyed on onSelect and the option, so recomposition reuses the click lambda; the click
        // reports the value, not the label.
        val onClick = remember(onSelect, option) { { onSelect(value) } }
        SheetOptionRow(label, value == selected, onClick)
        HorizontalDivider(color = ThemeColor.font.copy(alpha = 0.06f))
    }
}
