/*
 * Renders one chip of the contact tab row from a lazy list index. The index picks a tab from
 * items, and equality with selectedTab decides how it looks. A tap hands that tab to
 * onTabSelected. Selection switches the fill, border width, font weight and text color together.
 */
package com.dalrorel.ty.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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

// One chip in the contact tab row; the selected tab is filled and drawn without a border.
private class ContactTabItemContent(
    private val items: List<CommerceContactTab>,
    private val selectedTab: CommerceContactTab,
    private val onTabSelected: (CommerceContactTab) -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope, indexInList: Int) {
        // Throws IndexOutOfBoundsException unless indexInList is in 0 until items.size, so the
        // lazy list must be built from this same items list.
        val tab = items[indexInList]
        val selected = tab == selectedTab
        // Clip comes before background so the fill follows the 14dp corners. Clickable comes
        // before padding, so the padded area is tappable too, with no ripple.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(if (selected) ThemeColor.font else ThemeColor.bgs)
                .border(
                    width = if (selected) 0.dp else 0.5.dp,
                    color = ThemeColor.font.copy(alpha = 0.12f),
                    shape = RoundedCornerShape(14.dp)
                )
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null
                ) { onTabSelected(tab) }
                .padding(horizontal = 14.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center
        ) {
            // Selected text uses fontf on the font-colored fill; unselected text uses fonts.
            Text(
                text = tab.title,
                fontSize = 12.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                color = if (selected) ThemeColor.fontf else ThemeColor.fonts
            )
        }
    }
}
