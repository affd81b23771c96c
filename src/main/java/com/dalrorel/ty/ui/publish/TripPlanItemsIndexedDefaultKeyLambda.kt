package com.dalrorel.ty.ui.publish

import com.dalrorel.ty.data.api.TripPlanSummary

/**
 * Always returns null as the content type; reading the item still throws on an out-of-range index.
 */
internal class TripPlanItemsIndexedDefaultKeyLambda(private val items: List<TripPlanSummary>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Only checks the index; items have no content type by default.
        items[index]
        return null
    }
}
