/*
 * Maps a list index to the key of its tab through the key function.
 */
package com.dalrorel.ty.ui.trip

internal class TabBarItemKey(
    private val key: (TripPlanTab) -> Any,
    private val items: List<TripPlanTab>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
