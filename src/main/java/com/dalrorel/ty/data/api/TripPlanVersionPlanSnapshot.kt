/*
 * Holds one trip plan snapshot as Gson parses it from JSON, with each scalar field read through a
 * lenient adapter, and turns it into a TripPlanDetail. The caller supplies the place items
 * separately. toTripPlanDetail fills in defaults for missing or out-of-range values, decodes the
 * raw day-notes JSON into notes and schedule fields, and resolves the cover image path against a
 * fixed base host.
 */
package com.dalrorel.ty.data.api

import com.google.gson.JsonElement
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleBooleanAdapter
import com.dalrorel.ty.data.FlexibleIntAdapter
import com.dalrorel.ty.data.FlexibleStringAdapter
import com.dalrorel.ty.utils.MediaUrlHelper

/**
 * Every field has a default, so a payload that lacks any key still parses. Only id falls back to
 * 0L instead of null. dayNotesRaw is kept as an untyped JsonElement because its shape is only
 * worked out later, in decodeDayNotesMeta.
 */
data class TripPlanVersionPlanSnapshot(
    @SerializedName("id")
    @JsonAdapter(FlexibleLongAdapter::class)
    val id: Long = 0L,
    @SerializedName("uid")
    @JsonAdapter(FlexibleLongAdapter::class)
    val uid: Long? = null,
    @SerializedName("title")
    @JsonAdapter(FlexibleStringAdapter::class)
    val title: String? = null,
    @SerializedName("source_url")
    @JsonAdapter(FlexibleStringAdapter::class)
    val sourceUrl: String? = null,
    @SerializedName("cover_image_url")
    @JsonAdapter(FlexibleStringAdapter::class)
    val coverImageUrl: String? = null,
    @SerializedName("raw_text")
    @JsonAdapter(FlexibleStringAdapter::class)
    val rawText: String? = null,
    @SerializedName("day_count")
    @JsonAdapter(FlexibleIntAdapter::class)
    val dayCount: Int? = null,
    @SerializedName("night_count")
    @JsonAdapter(FlexibleIntAdapter::class)
    val nightCount: Int? = null,
    @SerializedName("place_count")
    @JsonAdapter(FlexibleIntAdapter::class)
    val placeCount: Int? = null,
    @SerializedName("import_model")
    @JsonAdapter(FlexibleStringAdapter::class)
    val importModel: String? = null,
    @SerializedName("import_model_version")
    @JsonAdapter(FlexibleStringAdapter::class)
    val importModelVersion: String? = null,
    @SerializedName("import_confidence")
    @JsonAdapter(FlexibleStringAdapter::class)
    val importConfidence: String? = null,
    @SerializedName("raw_text_hash")
    @JsonAdapter(FlexibleStringAdapter::class)
    val rawTextHash: String? = null,
    @SerializedName("visibility")
    @JsonAdapter(FlexibleIntAdapter::class)
    val visibility: Int? = null,
    @SerializedName("is_recommended")
    @JsonAdapter(FlexibleBooleanAdapter::class)
    val isRecommended: Boolean? = null,
    @SerializedName("recommend_weight")
    @JsonAdapter(FlexibleIntAdapter::class)
    val recommendWeight: Int? = null,
    @SerializedName("preferred_long_transport_mode")
    @JsonAdapter(FlexibleStringAdapter::class)
    val preferredLongTransportMode: String? = null,
    @SerializedName("preferred_short_transport_mode")
    @JsonAdapter(FlexibleStringAdapter::class)
    val preferredShortTransportMode: String? = null,
    @SerializedName("auto_map_start_point")
    @JsonAdapter(FlexibleBooleanAdapter::class)
    val autoMapStartPoint: Boolean? = null,
    @SerializedName("day_notes_json")
    val dayNotesRaw: JsonElement? = null,
    @SerializedName("updated_at")
    @JsonAdapter(FlexibleLongAdapter::class)
    val updatedAt: Long? = null,
    @SerializedName("user")
    val user: TripPlanUser? = null
) {
    // The result never holds a null string, count or flag taken from this snapshot. Blank text
    // fields become empty or get a fixed fallback, and counts are clamped to non-negative ranges.
    // The items list is passed through as given and is not checked against placeCount.
    fun toTripPlanDetail(items: List<TripPlanPlaceItem>): TripPlanDetail {
        // This is decoded once, and the result feeds five fields: the notes, schedule mode,
        // schedule day count, start date and end date.
        val dayNotes = decodeDayNotesMeta(dayNotesRaw)
        // Here is how the defaults work out. If dayCount is 3 and nightCount is missing,
        // nightCount becomes 2. If dayCount is 0 and nightCount is missing, dayCount is raised to
        // 1, while nightCount goes from -1 up to 0. A visibility of 5 is cut to 2, and a missing
        // visibility becomes 1. An importConfidence of "0.87" gives 0.87, but a non-numeric string
        // gives 0.0.
        return TripPlanDetail(
            id = id,
            uid = uid,
            title = title.orEmpty().trim().ifBlank { "新行程" },
            sourceUrl = sourceUrl.orEmpty().trim(),
            coverImageUrl = MediaUrlHelper.toAbsoluteUrl(coverImageUrl.orEmpty(), baseUrl = "https://img.app.example"),
            rawText = rawText.orEmpty().trim(),
            dayCount = (dayCount ?: 1).coerceAtLeast(1),
            nightCount = (nightCount ?: ((dayCount ?: 1) - 1).coerceAtLeast(0)).coerceAtLeast(0),
            placeCount = (placeCount ?: 0).coerceAtLeast(0),
            importModel = importModel.orEmpty().trim(),
            importModelVersion = importModelVersion.orEmpty().trim(),
            importConfidence = importConfidence?.toDoubleOrNull() ?: 0.0,
            rawTextHash = rawTextHash.orEmpty().trim(),
            visibility = (visibility ?: 1).coerceIn(0, 2),
            isRecommended = isRecommended ?: false,
            recommendWeight = (recommendWeight ?: 0).coerceAtLeast(0),
            preferredLongTransportMode = preferredLongTransportMode.orEmpty().trim().ifBlank { "drive" },
            preferredShortTransportMode = preferredShortTransportMode.orEmpty().trim().ifBlank { "walk" },
            autoMapStartPoint = autoMapStartPoint ?: true,
            dayNotes = dayNotes.notes,
            scheduleMode = dayNotes.scheduleMode,
            scheduleDayCount = dayNotes.scheduleDayCount,
            scheduleStartDate = dayNotes.scheduleStartDate,
            scheduleEndDate = dayNotes.scheduleEndDate,
            updatedAt = updatedAt ?: 0L,
            user = user,
            null,
            null,
            items = items
        )
    }
}
