/*
 * Lazy-list content-type lambda that returns null for every row, after indexing the items list.
 */
package com.dalrorel.ty.ui.car

import com.dalrorel.ty.data.api.VehicleTripSession

internal class VehicleTripItemContentType(
    private val items: List<VehicleTripSession>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
