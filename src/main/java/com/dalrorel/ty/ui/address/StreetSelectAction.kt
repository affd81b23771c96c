/*
 * Binds a street to the selection callback, producing a no-argument click handler.
 */
package com.dalrorel.ty.ui.address

import com.dalrorel.ty.data.region.Region4Level

private class StreetSelectAction(
    private val onSelect: (Region4Level) -> Unit,
    private val street: Region4Level
) : () -> Unit {
    override fun invoke() = onSelect(street)
}
