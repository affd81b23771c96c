package com.dalrorel.ty.ui.address

import com.dalrorel.ty.data.region.Region4Level

/**
 * 省份按钮点击回调
 *
 * 持有 [province] 引用，点击时通过 [onSelect] 回调选中省份。
 *
 * @property onSelect 省份选中回调
 * @property province 目标省份
 */
private class ProvinceClickAction(
    private val onSelect: (Region4Level) -> Unit,
    private val province: Region4Level
) : () -> Unit {
    /**
     * Each button holds its own province, so the click reports that province and not one read
     * later from a list.
     */
    override fun invoke() = onSelect(province)
}
