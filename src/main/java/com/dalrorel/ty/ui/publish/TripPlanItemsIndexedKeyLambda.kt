/*
 * Builds an item's key from both its index and the item found at that index in the captured list.
 */
package com.dalrorel.ty.ui.publish

import com.dalrorel.ty.data.api.TripPlanSummary

internal class TripPlanItemsIndexedKeyLambda(
    private val key: (Int, TripPlanSummary) -> Any?,
    private val items: List<TripPlanSummary>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
