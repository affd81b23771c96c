package com.dalrorel.ty.ui.trip

class TripPlaceImageGalleryContentTypeLambda(
    private val items: List<String>
) : (Int) -> Any? {
    // Every item shares the same (null) content type.
    override fun invoke(index: Int): Any? {
        // Index access is kept, so an out-of-range index still throws here.
        items[index]
        return null
    }
}
