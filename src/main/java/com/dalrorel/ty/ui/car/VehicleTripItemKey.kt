package com.dalrorel.ty.ui.car

import com.dalrorel.ty.data.api.VehicleTripSession

/**
 * Key lambda that fetches the item at an index and returns the supplied key function's result for
 * it.
 */
internal class VehicleTripItemKey(
    private val items: List<VehicleTripSession>,
    private val key: (Int, VehicleTripSession) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
