/*
 * Draws one street row of a lazy list by index: a full-width clickable row with the street name
 * and, for the selected street, a check icon and a faint primary tint. The click action is
 * remembered per callback and street, so recomposition reuses it.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrorel.ty.data.region.Region4Level
import com.dalrorel.ty.ui.theme.ThemeColor

private class StreetListItem(
    private val items: List<Region4Level>,
    private val onSelect: (Region4Level) -> Unit,
    private val selectedStreet: Region4Level?
) : @Composable LazyItemScope.(Int) -> Unit {
    /**
     * The lazy-item receiver arrives as the first parameter, so the class can stand in for an item
     * content lambda.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val street = items[index]
        // Selection is matched by id, so an equal street from a fresh list still shows as
        // selected.
        val isSelected = selectedStreet?.id == street.id

        // Clickable and background come before padding, so both the touch target and the tint
        // cover the padded area.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(onSelect, street) { StreetSelectAction(onSelect, street) })
                .background(
                    if (isSelected) ThemeColor.primary.copy(alpha = 0.05f) else Color.Transparent
                )
                .padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight lets the name take all the width left over, keeping the icon at the end.
            Text(
                text = street.displayName,
                fontSize = 16.sp,
                color = ThemeColor.font,
                modifier = Modifier.weight(1f)
            )

            if (isSelected) {
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = "已选中",
                    tint = ThemeColor.primary,
                    modifier = Modifier.size(20.dp)
                )
            }
        }
    }
}
