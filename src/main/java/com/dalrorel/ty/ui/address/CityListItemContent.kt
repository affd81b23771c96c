/*
 * Draws one row of a lazy list of Region4Level items. The item at the given index becomes a
 * full-width clickable row showing its display name. The row gets a faint primary tint and a check
 * icon when its id matches selectedCity's id. A click only passes the item to onSelect, so the
 * highlight moves only when a new instance is built with another selectedCity.
 */
package com.dalrorel.ty.ui.address

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.data.region.Region4Level
import com.dalrorel.ty.ui.theme.ThemeColor

internal class CityListItemContent(
    private val items: List<Region4Level>,
    private val onSelect: (Region4Level) -> Unit,
    private val selectedCity: Region4Level?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items' bounds, or the list lookup throws
        // IndexOutOfBoundsException.
        val city = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // clickable comes before padding in the chain, so the padded area is tappable
                    // too.
                    onSelect(city)
                }
                .background(
                    if (selectedCity != null && city.id == selectedCity.id) {
                        // Rows match by id, not by object equality, so another instance with the
                        // same id still counts as selected. With no selected city, every row stays
                        // transparent.
                        ThemeColor.primary.copy(alpha = 0.05f)
                    } else {
                        Color.Transparent
                    }
                )
                .padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the name the width left beside the icon, so long names wrap instead
            // of pushing the check mark out.
            Text(
                text = city.displayName,
                color = ThemeColor.font,
                fontSize = 16.sp,
                modifier = Modifier.weight(1f),
            )
            // This uses the same id test as the background, so the tint and the check mark always
            // appear together.
            if (selectedCity != null && city.id == selectedCity.id) {
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = "已选中",
                    tint = ThemeColor.primary,
                    modifier = Modifier.size(20.dp),
                )
            }
        }
    }
}
