/*
 * Holds a trip plan being prepared for sharing, with defaults for a fresh plan, and converts it
 * into a TripPlanSharePayload. normalized() returns a cleaned copy with tidied day notes and a
 * filled-in cover, while toPayload() maps fields across nearly as they stand. toPayload() does not
 * normalize on its own, so callers wanting cleaned data call normalized() first.
 */
package com.dalrorel.ty.data.api

/**
 * Day notes are keyed by day number and places carry their own day, so both describe the same
 * day-by-day schedule.
 */
data class TripPlanShareDraft(
    val planId: Long? = null,
    val title: String = "新行程",
    val sourceUrl: String = "",
    val coverImageUrl: String = "",
    val rawText: String = "",
    val dayNotes: Map<Int, String> = emptyMap(),
    val importModel: String = "",
    val importModelVersion: String = "",
    val importConfidence: Double = 0.0,
    val visibility: Int = 1,
    val preferredLongTransportMode: String = "drive",
    val preferredShortTransportMode: String = "walk",
    val autoMapStartPoint: Boolean = true,
    val scheduleMode: String = "days",
    val scheduleDayCount: Int? = null,
    val scheduleStartDate: String = "",
    val scheduleEndDate: String = "",
    val places: List<TripPlanSharePlace> = emptyList()
) {
    /**
     * Each place is also normalized through its own normalized(), and the result is a copy,
     * leaving this instance unchanged.
     */
    fun normalized(): TripPlanShareDraft {
        val normalizedPlaces = places.map { it.normalized() }
        val normalizedDayNotes = dayNotes.mapNotNull { (day, note) ->
            val value = note.trim()
            // Notes are trimmed and blank ones dropped, and day numbers below 1 become 1. For
            // example, {0:" a ", 2:"  "} becomes {1:"a"}. If days 0 and 1 both survive, toMap
            // keeps whichever entry came later.
            if (value.isBlank()) null else maxOf(1, day) to value
        }.toMap()
        // The search checks each place's imageUrl before its imageUrls, place by place, and yields
        // an empty string when no image is found.
        val firstPlaceImage = normalizedPlaces.asSequence()
            .flatMap { sequenceOf(it.imageUrl) + it.imageUrls.asSequence() }
            .map { it.trim() }
            .firstOrNull { it.isNotBlank() }
            .orEmpty()
        // An explicit cover wins. Otherwise the first place image is used, for example "" with
        // places [("", ["x"])] gives "x".
        val cover = coverImageUrl.trim().ifBlank { firstPlaceImage }
        return copy(
            dayNotes = normalizedDayNotes,
            coverImageUrl = cover,
            places = normalizedPlaces
        )
    }

    fun toPayload(): TripPlanSharePayload {
        return TripPlanSharePayload(
            planId = planId,
            title = title,
            sourceURL = sourceUrl,
            coverImageURL = coverImageUrl,
            rawText = rawText,
            dayNotes = dayNotes.mapKeys { (day, _) -> maxOf(1, day).toString() },
            importModel = importModel,
            importModelVersion = importModelVersion,
            importConfidence = importConfidence,
            visibility = visibility,
            preferredLongTransportMode = preferredLongTransportMode,
            preferredShortTransportMode = preferredShortTransportMode,
            autoMapStartPoint = autoMapStartPoint,
            scheduleMode = scheduleMode,
            scheduleDayCount = scheduleDayCount,
            scheduleStartDate = scheduleStartDate,
            scheduleEndDate = scheduleEndDate,
            places = places.map {
                // Places are copied field by field, so a new place field is not sent unless added
                // here.
                TripPlanSharePlacePayload(
                    id = it.id,
                    name = it.name,
                    originalName = it.originalName,
                    address = it.address,
                    category = it.category,
                    imageURL = it.imageUrl,
                    imageURLs = it.imageUrls,
                    latitude = it.latitude,
                    longitude = it.longitude,
                    distanceText = it.distanceText,
                    day = it.day,
                    note = it.note,
                    sortOrder = it.sortOrder,
                    poiId = it.poiId,
                    poiCode = it.poiCode,
                    amapPoiId = it.amapPoiId,
                    matchConfidence = it.matchConfidence,
                    matchStatus = it.matchStatus,
                    sourceLine = it.sourceLine,
                    detailAddress = it.detailAddress,
                    phone = it.phone,
                    businessHours = it.businessHours,
                    rating = it.rating,
                    introSource = it.introSource,
                    transportMode = it.transportMode,
                    noteTime = it.noteTime,
                    noteImageDataURLs = it.noteImageDataUrls
                )
            }
        )
    }
}
