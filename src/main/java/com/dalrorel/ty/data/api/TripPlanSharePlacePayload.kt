/*
 * Maps a shared trip-plan place from its JSON form into the app's TripPlanSharePlace model. Gson
 * fills the payload class, and toDraft() copies each field across, clamps the day number and ends
 * with normalized().
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName
import kotlin.math.max

/**
 * Every constructor parameter has a default, so Kotlin also creates a no-argument constructor.
 * Gson can use it, and a key missing from the JSON then keeps its default. The image fields also
 * accept the lower-case "Url" key spellings through their alternate names.
 */
data class TripPlanSharePlacePayload(
    @SerializedName("id")
    val id: String = "",
    @SerializedName("name")
    val name: String = "",
    @SerializedName("originalName")
    val originalName: String = "",
    @SerializedName("address")
    val address: String = "",
    @SerializedName("category")
    val category: String = "",
    @SerializedName("imageURL", alternate = ["imageUrl"])
    val imageURL: String = "",
    @SerializedName("imageURLs", alternate = ["imageUrls"])
    val imageURLs: List<String> = emptyList(),
    @SerializedName("latitude")
    val latitude: Double? = null,
    @SerializedName("longitude")
    val longitude: Double? = null,
    @SerializedName("distanceText")
    val distanceText: String = "",
    @SerializedName("day")
    val day: Int = 1,
    @SerializedName("note")
    val note: String = "",
    @SerializedName("sortOrder")
    val sortOrder: Int = 0,
    @SerializedName("poiId")
    val poiId: Long? = null,
    @SerializedName("poiCode")
    val poiCode: String = "",
    @SerializedName("amapPoiId")
    val amapPoiId: String = "",
    @SerializedName("matchConfidence")
    val matchConfidence: Double = 0.0,
    @SerializedName("matchStatus")
    val matchStatus: Int = 0,
    @SerializedName("sourceLine")
    val sourceLine: String = "",
    @SerializedName("detailAddress")
    val detailAddress: String = "",
    @SerializedName("phone")
    val phone: String = "",
    @SerializedName("businessHours")
    val businessHours: String = "",
    @SerializedName("rating")
    val rating: Double? = null,
    @SerializedName("introSource")
    val introSource: String = "",
    @SerializedName("transportMode")
    val transportMode: String = "",
    @SerializedName("noteTime")
    val noteTime: String = "",
    @SerializedName("noteImageDataURLs", alternate = ["noteImageDataUrls"])
    val noteImageDataURLs: List<String> = emptyList()
) {
    // Copies the fields one for one, passing imageURL, imageURLs and noteImageDataURLs into the
    // model's "Url"-named parameters. It then returns whatever normalized() produces, not the
    // plain copy.
    fun toDraft(): TripPlanSharePlace {
        // max(1, day) keeps the day at 1 or more. A payload day of 0 or -3 becomes 1, and a day of
        // 4 stays 4.
        return TripPlanSharePlace(
            id = id,
            name = name,
            originalName = originalName,
            address = address,
            category = category,
            imageUrl = imageURL,
            imageUrls = imageURLs,
            latitude = latitude,
            longitude = longitude,
            distanceText = distanceText,
            day = max(1, day),
            note = note,
            sortOrder = sortOrder,
            poiId = poiId,
            poiCode = poiCode,
            amapPoiId = amapPoiId,
            matchConfidence = matchConfidence,
            matchStatus = matchStatus,
            sourceLine = sourceLine,
            detailAddress = detailAddress,
            phone = phone,
            businessHours = businessHours,
            rating = rating,
            introSource = introSource,
            transportMode = transportMode,
            noteTime = noteTime,
            noteImageDataUrls = noteImageDataURLs
        ).normalized()
    }
}
