/*
 * Describes one nearby EV service place and its optional contact, distance and opening details.
 */
package com.dalrorel.ty.data.model

import com.dalrorel.ty.data.api.formatDistance

data class EVServicePlace(
    val id: String,
    val name: String,
    val type: EVServiceType,
    val latitude: Double,
    val longitude: Double,
    val address: String,
    val phone: String? = null,
    val distanceMeters: Double? = null,
    val isOpen: Boolean? = null,
    val openingHours: String? = null
) {
    /**
     * Meters are divided by 1000 before formatDistance, so 1500.0 passes 1.5; a null distance
     * yields an empty string.
     */
    val displayDistance: String
        get() = distanceMeters?.let { formatDistance(it / 1000.0) }.orEmpty()
}
