/*
 * Holds one shared trip-plan place, with a default for every field, and normalized returns a
 * cleaned copy without changing the original.
 */
package com.dalrorel.ty.data.api

/**
 * Because every property has a default, a place can be built from partial data; coordinates, poiId
 * and rating stay null rather than taking sentinel values.
 */
data class TripPlanSharePlace(
    val id: String = "",
    val name: String = "",
    val originalName: String = "",
    val address: String = "",
    val category: String = "",
    val imageUrl: String = "",
    val imageUrls: List<String> = emptyList(),
    val latitude: Double? = null,
    val longitude: Double? = null,
    val distanceText: String = "",
    val day: Int = 1,
    val note: String = "",
    val sortOrder: Int = 0,
    val poiId: Long? = null,
    val poiCode: String = "",
    val amapPoiId: String = "",
    val matchConfidence: Double = 0.0,
    val matchStatus: Int = 0,
    val sourceLine: String = "",
    val detailAddress: String = "",
    val phone: String = "",
    val businessHours: String = "",
    val rating: Double? = null,
    val introSource: String = "",
    val transportMode: String = "",
    val noteTime: String = "",
    val noteImageDataUrls: List<String> = emptyList(),
) {
    /**
     * Clamps [day] to at least 1 and rebuilds [imageUrls] from trimmed, non-blank entries,
     * with the trimmed [imageUrl] first and not repeated.
     */
    fun normalized(): TripPlanSharePlace {
        // Trimming before the comparison below lets " a.jpg " and "a.jpg" count as the same URL.
        val normalizedImageUrl = imageUrl.trim()
        val normalizedImageUrls = imageUrls
            .map(String::trim)
            .filter(String::isNotBlank)
        // The copy keeps all other fields unchanged; a day of 0 or -3 becomes 1.
        return copy(
            day = maxOf(1, day),
            imageUrls = buildList {
                if (normalizedImageUrl.isNotBlank()) {
                    add(normalizedImageUrl)
                }
                // Only entries equal to the primary URL are dropped, so imageUrl " a " with
                // imageUrls ["a", " ", "b", "b"] yields [a, b, b].
                normalizedImageUrls
                    .filter { value -> value.isNotBlank() && value != normalizedImageUrl }
                    .forEach(::add)
            },
        )
    }
}
