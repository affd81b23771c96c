/*
 * Derives a lazy-list key from each index and its item's URL.
 */
package com.dalrorel.ty.ui.trip

class TripPlaceImageGalleryKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
