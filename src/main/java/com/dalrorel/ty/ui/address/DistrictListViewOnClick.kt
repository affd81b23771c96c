/*
 * Binds a fixed district to onSelect, giving a no-argument click handler that reports it.
 */
package com.dalrorel.ty.ui.address

import com.dalrorel.ty.data.region.Region4Level

internal class DistrictListViewOnClick(
    private val onSelect: (Region4Level) -> Unit,
    private val district: Region4Level,
) : () -> Unit {
    override fun invoke() {
        onSelect(district)
    }
}
