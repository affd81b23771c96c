package com.dalrorel.ty.ui.nearby

/**
 * Data for an information card about a map location.
 */
data class MapLocationInfoCard(
    val title: String,
    val subtitle: String? = null,
    val locationText: String,
    val latitude: Double,
    val longitude: Double,
    val distanceText: String = "",
    val tags: List<MapLocationInfoTag> = emptyList(),
)
