/*
 * Draws one tab chip in a lazy list by finding the tab at the given index and comparing it with
 * selectedTab. A tap only reports the tab through onTabSelected. The look changes only when the
 * caller builds this again with a new selectedTab.
 */
package com.dalrorel.ty.ui.detail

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

class ContactTabItemContent(
    private val items: List<ContactTab>,
    private val selectedTab: ContactTab,
    private val onTabSelected: (ContactTab) -> Unit,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        val tab = items[index]
        // Equality uses ContactTab's equals, so any tab equal to selectedTab is drawn as selected.
        val selected = tab == selectedTab
        // The selected tab swaps background and text colours and uses a heavier weight.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(if (selected) ThemeColor.fonts else ThemeColor.bgs)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = { onTabSelected(tab) },
                )
                .padding(horizontal = 14.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = tab.title,
                color = if (selected) ThemeColor.fontf else ThemeColor.font,
                fontSize = 12.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            )
        }
    }
}
