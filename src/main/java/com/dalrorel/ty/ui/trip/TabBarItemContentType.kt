/*
 * Turns a per-tab content-type function into an index-based lookup over items.
 */
package com.dalrorel.ty.ui.trip

internal class TabBarItemContentType(
    private val contentType: (TripPlanTab) -> Any?,
    private val items: List<TripPlanTab>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
