/*
 * Renders one pill-shaped tab in a lazy list. The index picks a ContactTab from items, and
 * comparing it with selectedTab sets the background, text color and font weight. A click reports
 * that tab through onTabSelected.
 */
package com.dalrorel.ty.ui.trip

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.ui.theme.ThemeColor

internal class ContactTabItemContent(
    private val items: List<ContactTab>,
    private val selectedTab: ContactTab,
    private val onTabSelected: (ContactTab) -> Unit
): @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // index must be within the bounds of items; an index out of range throws.
        val tab = items[index]
        // Selection is decided by equals, so two distinct tabs that compare equal would both
        // render as highlighted.
        val isSelected = tab == selectedTab
        // Kept stable across recompositions by remember. Because indication is null below, taps
        // show no ripple.
        val interactionSource = remember { MutableInteractionSource() }
        // Remembered against both the callback and the tab, so the click lambda is rebuilt only
        // when one of them changes, not on every recomposition.
        val onTabSelected = remember(onTabSelected, tab) { { onTabSelected(tab) } }

        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(if (isSelected) ThemeColor.fonts else ThemeColor.bgs)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onTabSelected
                )
                .padding(horizontal = 14.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = tab.title,
                color = if (isSelected) ThemeColor.fontf else ThemeColor.font,
                fontSize = 12.sp,
                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal
            )
        }
    }
}
