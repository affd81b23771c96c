/*
 * Holds one place entry of a trip plan as an immutable value: plan and POI links, day and
 * position, display text, coordinates, match and sync status, intro and contact details, and user
 * notes. Gson reads and writes it through the adapter named on the class, and every field has a
 * default, so a bare constructor call builds a complete item.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter

/**
 * Only planId, poiId, latitude, longitude and rating are nullable, so for these an unknown value
 * differs from zero. Other fields default to empty strings, zero or emptyList, except dayNo, which
 * starts at 1, and isSelected, which starts true.
 */
@JsonAdapter(TripPlanPlaceItemAdapter::class)
data class TripPlanPlaceItem(
    val id: Long = 0L,
    val planId: Long? = null,
    val poiId: Long? = null,
    val poiCode: String = "",
    val amapPoiId: String = "",
    val dayNo: Int = 1,
    val sortOrder: Int = 0,
    val name: String = "",
    val originalName: String = "",
    val address: String = "",
    val category: String = "景点",
    val imageUrl: String = "",
    val latitude: Double? = null,
    val longitude: Double? = null,
    val distanceText: String = "",
    val matchConfidence: Double = 0.0,
    val matchStatus: Int = 0,
    val sourceLine: String = "",
    val note: String = "",
    val aiIntroSnapshot: String = "",
    val aiIntroModel: String = "",
    val featureCode: String = "",
    val imageUrls: List<String> = emptyList(),
    val imageSource: String = "",
    val detailAddress: String = "",
    val phone: String = "",
    val businessHours: String = "",
    val rating: Double? = null,
    val introSource: String = "",
    val isLibraryLinked: Boolean = false,
    val poiSyncStatus: Int = 0,
    val poiSyncError: String = "",
    val poiLastSyncedAt: Long = 0L,
    val isSelected: Boolean = true,
    val transportMode: String = "",
    val noteTime: String = "",
    val noteImages: List<String> = emptyList()
)
