/*
 * Holds a map area as a coordinate plus latitude and longitude spans.
 */
package com.dalrorel.ty.viewmodel

data class VehicleMapRegion(
    val latitude: Double,
    val longitude: Double,
    val latSpan: Double,
    val lonSpan: Double,
) {
    /**
     * Larger of the two spans, so latSpan 0.02 and lonSpan 0.05 give 0.05.
     */
    val dominantSpan: Double get() = maxOf(latSpan, lonSpan)
}
