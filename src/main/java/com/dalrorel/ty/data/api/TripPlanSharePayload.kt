/*
 * Moves trip plan share data between JSON text and TripPlanShareDraft. decode parses either a JSON
 * object or a JSON string that wraps one, and gives null on any failure. encodedJson serializes
 * the payload back to JSON, and toDraft copies the fields and cleans the day notes before
 * normalized runs. One Gson instance in the companion object serves both directions.
 */
package com.dalrorel.ty.data.api

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import kotlin.math.max

/**
 * The serialized names follow the wire format, and the alternate names let both the URL and Url
 * spellings decode into the same property.
 */
data class TripPlanSharePayload(
    @SerializedName("planId") val planId: Long? = null,
    @SerializedName("title") val title: String = "",
    @SerializedName("sourceURL", alternate = ["sourceUrl"]) val sourceURL: String = "",
    @SerializedName("coverImageURL", alternate = ["coverImageUrl"]) val coverImageURL: String = "",
    @SerializedName("rawText") val rawText: String = "",
    @SerializedName("dayNotes") val dayNotes: Map<String, String> = emptyMap(),
    @SerializedName("importModel") val importModel: String = "",
    @SerializedName("importModelVersion") val importModelVersion: String = "",
    @SerializedName("importConfidence") val importConfidence: Double = 0.0,
    @SerializedName("visibility") val visibility: Int = 1,
    @SerializedName("preferredLongTransportMode") val preferredLongTransportMode: String = "drive",
    @SerializedName("preferredShortTransportMode") val preferredShortTransportMode: String = "walk",
    @SerializedName("autoMapStartPoint") val autoMapStartPoint: Boolean = true,
    @SerializedName("scheduleMode") val scheduleMode: String = "days",
    @SerializedName("scheduleDayCount") val scheduleDayCount: Int? = null,
    @SerializedName("scheduleStartDate") val scheduleStartDate: String = "",
    @SerializedName("scheduleEndDate") val scheduleEndDate: String = "",
    @SerializedName("places") val places: List<TripPlanSharePlacePayload> = emptyList(),
) {
    fun toDraft(): TripPlanShareDraft {
        // Builds the draft from these fields and returns only its normalized form.
        return TripPlanShareDraft(
            planId = planId,
            title = title,
            sourceUrl = sourceURL,
            coverImageUrl = coverImageURL,
            rawText = rawText,
            dayNotes = dayNotes.mapNotNull { (dayIndex, text) ->
                val index = dayIndex.toIntOrNull() ?: return@mapNotNull null
                // Keys that are not integers, and notes that are blank after trimming, are
                // dropped. For example, "0" to " Museum " becomes 1 to "Museum", while a key of
                // "x" is skipped.
                val cleaned = text.trim()
                if (cleaned.isBlank()) return@mapNotNull null
                // Indexes below 1 are raised to 1, so keys like "0" and "1" collide, and toMap
                // keeps whichever comes later.
                max(1, index) to cleaned
            }.toMap(),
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
            places = places.map { it.toDraft() },
        ).normalized()
    }

    /**
     * Returns null instead of throwing if Gson cannot serialize the payload.
     */
    fun encodedJson(): String? = runCatching { gson.toJson(this) }.getOrNull()

    companion object {
        private val gson = Gson()

        fun decode(raw: String?): TripPlanSharePayload? {
            val text = raw?.trim().orEmpty()
            // Null, empty or whitespace-only input returns null without calling Gson.
            if (text.isBlank()) return null
            return runCatching {
                // The text is first read as a JSON object. If that throws or yields null, decoding
                // falls through to the wrapped-string attempt.
                gson.fromJson(text, TripPlanSharePayload::class.java)
            }.getOrNull() ?: runCatching {
                // The payload may arrive as a JSON string that wraps the actual JSON object
                gson.fromJson(text, String::class.java)
            }.mapCatching { wrappedJson ->
                if (wrappedJson.isNullOrBlank()) {
                    // A wrapped string that is blank produces no payload.
                    null
                } else {
                    gson.fromJson(wrappedJson, TripPlanSharePayload::class.java)
                }
            }.getOrNull()
        }
    }
}
