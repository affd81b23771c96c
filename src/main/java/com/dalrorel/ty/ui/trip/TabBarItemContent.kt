/*
 * Draws one tab chip as a lazy-list item, looking the tab up by index in the given tab list. The
 * constructor captures the tabs, the plan detail, the current selection, the colors and the click
 * callback. The invoke extension then reads them to pick the label and the selected styling.
 */
package com.dalrorel.ty.ui.trip

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.data.api.TripPlanDetail
import com.dalrorel.ty.ui.theme.ThemeColor

/**
 * selectedTab is fixed at construction, so a changed selection shows only once a new instance is
 * built.
 */
internal class TabBarItemContent(
    private val items: List<TripPlanTab>,
    private val detail: TripPlanDetail,
    private val selectedTab: TripPlanTab,
    private val chipBackground: (Boolean) -> Color,
    private val chipBorder: Color,
    private val onTabSelected: (TripPlanTab) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val tab = items[index]
        // Overview gets a fixed label, and a Day tab gets its title from dayTabTitle using the
        // plan detail and the day's value.
        val title = when (tab) {
            TripPlanTab.Overview -> "概览"
            is TripPlanTab.Day -> dayTabTitle(detail, tab.value)
        }
        // This flag drives the background, scale, text color and font weight below.
        val selected = tab == selectedTab
        // Clip comes before background so the fill is rounded. Clickable comes before padding so
        // the padding is part of the touch area. Scale comes last and enlarges a selected chip by
        // 4% when drawn, without changing its layout size.
        Box(
            modifier = Modifier
                .let { base ->
                    base.clip(RoundedCornerShape(16.dp)).background(chipBackground(selected))
                }
                .border(1.dp, chipBorder, RoundedCornerShape(16.dp))
                .clickable { onTabSelected(tab) }
                .padding(horizontal = 16.dp, vertical = 10.dp)
                .scale(if (selected) 1.04f else 1f),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                title,
                color = if (selected) ThemeColor.font else ThemeColor.fontSecondary,
                fontSize = 13.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            )
        }
    }
}
