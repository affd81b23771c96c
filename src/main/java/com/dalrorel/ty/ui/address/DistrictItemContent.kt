/*
 * Renders one row of a lazy district list by index: the row shows the district's display name,
 * tints its background and adds a check icon when it matches the selected district, and reports a
 * tap through the selection callback. The list, callback and selection are fixed at construction,
 * so a new instance is needed whenever any of them changes.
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

/**
 * 区县列表项（列表布局）
 *
 * 显示区县名称，选中时右侧显示勾选图标，支持点击选择。
 *
 * @property items 区县列表
 * @property onSelect 选择区县回调
 * @property selectedDistrict 当前选中的区县
 */
private class DistrictItemContent(
    private val items: List<Region4Level>,
    private val onSelect: (Region4Level) -> Unit,
    private val selectedDistrict: Region4Level?
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val district = items[index]
        // Selection is matched by id, not by object identity, so a different object with the same
        // id still counts as selected; with no selection (null), no row matches.
        val isSelected = selectedDistrict?.id == district.id
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onSelect(district) }
                .background(
                    if (isSelected) ThemeColor.primary.copy(alpha = 0.05f)
                    else Color.Transparent
                )
                .padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the name the remaining width, which keeps the check icon at the
            // right edge.
            Text(
                text = district.displayName,
                fontSize = 16.sp,
                modifier = Modifier.weight(1f),
                color = ThemeColor.font
            )
            if (isSelected) {
                Icon(
                    Icons.Default.Check,
                    contentDescription = "已选中",
                    modifier = Modifier.size(20.dp),
                    tint = ThemeColor.primary
                )
            }
        }
    }
}
