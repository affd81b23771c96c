/*
 * Draws one city button per grid index and, on tap, resolves the city's pid through the region
 * manager to a province that is passed to the selection callback.
 */
package com.dalrorel.ty.ui.address

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import com.dalrorel.ty.data.region.Region4Level
import com.dalrorel.ty.data.region.Region4LevelManager

/**
 * 城市按钮网格项
 *
 * 城市以 CommonCityButton 按钮显示。点击时根据城市的 pid 查找所属省份，
 * 找到后通过 [onSelect] 回调选中该省份。
 *
 * @property items 城市列表
 * @property selectedProvince 当前选中的省份
 * @property regionManager 地址数据管理器
 * @property onSelect 选择省份回调
 */
private class ProvinceGridItemContent(
    private val items: List<Region4Level>,
    private val selectedProvince: Region4Level?,
    private val regionManager: Region4LevelManager,
    private val onSelect: (Region4Level) -> Unit // 选择省份
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val city = items[index]
        // With no selected province (null), no button is highlighted.
        val isSelected = selectedProvince?.id == city.id

        // The province lookup runs at tap time, not during composition, so the manager is queried
        // only on clicks.
        CommonCityButton(
            text = city,
            isSelected = isSelected,
            onClick = {
                // 查找城市所属的省份，找到时选中该省份
                val provinceObj = regionManager.getProvinceById(city.pid)
                provinceObj?.let {
                    // When the lookup returns null, the tap does nothing.
                    onSelect(it)
                }
            }
        )
    }
}
