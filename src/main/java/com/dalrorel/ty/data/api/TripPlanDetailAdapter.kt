/*
 * Turns a trip plan JSON object into a TripPlanDetail. It copes with missing fields, with numbers
 * sent as strings, and with nested JSON sent as encoded strings. deserialize reads the plain
 * fields through the JsonObject helper extensions and clamps counts and visibility into ranges. It
 * then hands the structured parts to decodeDayNotes, decodeLinkedActivity and decodePlaceItems.
 * Schedule settings come from top-level fields first and fall back to metadata embedded in the day
 * notes, so the notes are decoded before those settings are resolved. Nested user, collaboration,
 * activity and item objects go through the Gson context, so they come back null or empty when no
 * context is passed.
 */
package com.dalrorel.ty.data.api

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.dalrorel.ty.utils.MediaUrlHelper
import java.lang.reflect.Type
import java.util.Locale

/**
 * Holds no state, so one instance can parse any number of plans.
 */
internal class TripPlanDetailAdapter : JsonDeserializer<TripPlanDetail> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type,
        context: JsonDeserializationContext?
    ): TripPlanDetail {
        // A Kotlin null element yields a default TripPlanDetail rather than an exception.
        val obj = json?.asJsonObject ?: return TripPlanDetail()
        val id = obj.longValue("id")
        // Unlike id, which reads as 0 when absent, uid stays null so a missing owner can be told
        // apart from zero.
        val uid = obj.longValueOrNull("uid")
        val title = obj.stringValue("title").ifBlank { "\u65b0\u884c\u7a0b" }
        val sourceUrl = obj.stringValue("source_url")
        val cover = normalizeImageUrl(obj.stringValue("cover_image_url"))
        val rawText = obj.stringValue("raw_text")
        // dayCount is at least 1. For example, day_count 0 becomes 1 day.
        val dayCount = maxOf(1, obj.intValue("day_count") ?: 1)
        // Without night_count the value is derived from dayCount: day_count 3 gives 2 nights, and
        // day_count 1 gives 0.
        val nightCount = maxOf(0, obj.intValue("night_count") ?: maxOf(0, dayCount - 1))
        val placeCount = maxOf(0, obj.intValue("place_count") ?: 0)
        val importModel = obj.stringValue("import_model")
        val importModelVersion = obj.stringValue("import_model_version")
        val importConfidence = obj.doubleValue("import_confidence") ?: 0.0
        val rawTextHash = obj.stringValue("raw_text_hash")
        // Defaults to 1 and is clamped into 0..2, so 5 becomes 2 and -1 becomes 0.
        val visibility = (obj.intValue("visibility") ?: 1).coerceIn(0, 2)
        val isRecommended = obj.boolValue("is_recommended") ?: false
        val recommendWeight = maxOf(0, obj.intValue("recommend_weight") ?: 0)
        val preferredLongTransportMode = obj.stringValue("preferred_long_transport_mode").ifBlank { "drive" }
        val preferredShortTransportMode = obj.stringValue("preferred_short_transport_mode").ifBlank { "walk" }
        // Defaults to true when the field is absent or unparseable, unlike the other flags, which
        // default to false.
        val autoMapStartPoint = obj.boolValue("auto_map_start_point") ?: true
        val dayNotesMeta = decodeDayNotes(obj["day_notes_json"])
        val scheduleModeRaw = obj.stringValue("schedule_mode").trim().lowercase(Locale.ROOT)
        val scheduleDayCountRaw = obj.intValue("schedule_day_count")
        val scheduleStartDateRaw = obj.stringValue("schedule_start_date").trim()
        val scheduleEndDateRaw = obj.stringValue("schedule_end_date").trim()
        // The top-level mode wins only when it is exactly "dates" or "days" after trim and
        // lowercase, so " DATES " gives "dates". Anything else, including blank, uses the mode
        // from the day-notes metadata.
        val scheduleMode = when (scheduleModeRaw) {
            "dates", "days" -> scheduleModeRaw
            else -> dayNotesMeta.scheduleMode
        }
        // A present day count is raised to at least 1 (0 becomes 1). An absent or non-numeric one
        // falls back to the metadata value, which may be null.
        val scheduleDayCount = scheduleDayCountRaw?.let { maxOf(1, it) } ?: dayNotesMeta.scheduleDayCount
        val scheduleStartDate = scheduleStartDateRaw.ifBlank { dayNotesMeta.scheduleStartDate }
        val scheduleEndDate = scheduleEndDateRaw.ifBlank { dayNotesMeta.scheduleEndDate }
        val updatedAt = obj.longValue("updated_at")
        // Only JSON objects are deserialized here; any other shape leaves user or collaboration
        // null.
        val user = obj["user"]?.takeIf { it.isJsonObject }?.let { context?.deserialize<TripPlanUser>(it, TripPlanUser::class.java) }
        val collaboration = obj["collaboration"]?.takeIf { it.isJsonObject }?.let {
            context?.deserialize<TripPlanCollaborationSummary>(it, TripPlanCollaborationSummary::class.java)
        }
        val activity = decodeLinkedActivity(obj, context)
        val items = decodePlaceItems(obj, context)

        return TripPlanDetail(
            id = id,
            uid = uid,
            title = title,
            sourceUrl = sourceUrl,
            coverImageUrl = cover,
            rawText = rawText,
            dayCount = dayCount,
            nightCount = nightCount,
            placeCount = placeCount,
            importModel = importModel,
            importModelVersion = importModelVersion,
            importConfidence = importConfidence,
            rawTextHash = rawTextHash,
            visibility = visibility,
            isRecommended = isRecommended,
            recommendWeight = recommendWeight,
            preferredLongTransportMode = preferredLongTransportMode,
            preferredShortTransportMode = preferredShortTransportMode,
            autoMapStartPoint = autoMapStartPoint,
            dayNotes = dayNotesMeta.notes,
            scheduleMode = scheduleMode,
            scheduleDayCount = scheduleDayCount,
            scheduleStartDate = scheduleStartDate,
            scheduleEndDate = scheduleEndDate,
            updatedAt = updatedAt,
            user = user,
            collaboration = collaboration,
            linkedActivity = activity,
            items = items
        )
    }

    /**
     * Accepts day notes either as an object or as a string holding a JSON object. Returns the
     * notes keyed by day index together with any schedule metadata stored under reserved keys.
     * Every unusable shape returns the fallback, whose mode is "days".
     */
    private fun decodeDayNotes(element: JsonElement?): DayNotesMeta {
        val fallback = DayNotesMeta(
            notes = emptyMap(),
            scheduleMode = "days",
            scheduleDayCount = null,
            scheduleStartDate = "",
            scheduleEndDate = ""
        )
        if (element == null || element.isJsonNull) return fallback

        val dayNotes = when {
            element.isJsonObject -> element.asJsonObject
            element.isJsonPrimitive && element.asJsonPrimitive.isString -> {
                val raw = element.asString.trim()
                if (raw.isBlank()) return fallback
                // Parsing is attempted only for text wrapped in braces. runCatching turns
                // malformed text such as "{x}" into null, which then selects the fallback.
                runCatching {
                    if (raw.startsWith("{") && raw.endsWith("}")) {
                        JsonParser.parseString(raw).asJsonObject
                    } else {
                        null
                    }
                }.getOrNull()
            }
            else -> null
        } ?: return fallback

        val map = mutableMapOf<Int, String>()
        var scheduleMode = "days"
        var scheduleDayCount: Int? = null
        var scheduleStartDate = ""
        var scheduleEndDate = ""

        // Each call overwrites all four schedule values, and a field missing from metaObj resets
        // to its default. If both reserved keys are present, the one that comes later in the
        // object decides.
        fun applyMeta(metaObj: JsonObject) {
            val mode = metaObj.stringValue("schedule_mode").lowercase(Locale.ROOT)
            // Any mode other than "dates" collapses to "days", including unknown or blank values.
            scheduleMode = when (mode) {
                "dates" -> "dates"
                else -> "days"
            }
            scheduleDayCount = metaObj.intValue("schedule_day_count")?.let { maxOf(1, it) }
            scheduleStartDate = metaObj.stringValue("schedule_start_date").trim()
            scheduleEndDate = metaObj.stringValue("schedule_end_date").trim()
        }

        for ((key, value) in dayNotes.entrySet()) {
            // Reserved keys carry schedule metadata instead of a day note
            if (key == "__trip_meta__" || key == Int.MAX_VALUE.toString()) {
                when {
                    value.isJsonObject -> applyMeta(value.asJsonObject)
                    value.isJsonPrimitive && value.asJsonPrimitive.isString -> {
                        val metaRaw = value.asString.trim()
                        val metaObj = runCatching {
                            if (metaRaw.startsWith("{") && metaRaw.endsWith("}")) {
                                JsonParser.parseString(metaRaw).asJsonObject
                            } else {
                                null
                            }
                        }.getOrNull()
                        if (metaObj != null) applyMeta(metaObj)
                    }
                }
                continue
            }

            // Keys that are not integers are skipped. Integer keys are kept as-is, so "01" and "1"
            // both map to day 1, and the later entry overwrites the earlier one.
            val dayIndex = key.toIntOrNull() ?: continue
            // Only string notes are kept; a numeric or object value for a day is ignored, and
            // blank text is dropped below.
            if (!value.isJsonPrimitive || !value.asJsonPrimitive.isString) continue
            val text = value.asString.trim()
            if (text.isNotEmpty()) {
                map[dayIndex] = text
            }
        }

        return DayNotesMeta(
            notes = map,
            scheduleMode = scheduleMode,
            scheduleDayCount = scheduleDayCount,
            scheduleStartDate = scheduleStartDate,
            scheduleEndDate = scheduleEndDate
        )
    }

    /**
     * The first key in nestedKeys holding an object decides the result through the context. With a
     * null context that result is null, and the flat fields are not tried.
     */
    private fun decodeLinkedActivity(obj: JsonObject, context: JsonDeserializationContext?): ActiveListItem? {
        val nestedKeys = listOf("activity", "active", "activity_info", "active_info", "linked_activity", "linkedActivity")
        for (key in nestedKeys) {
            val value = obj[key]
            if (value != null && value.isJsonObject) {
                return context?.deserialize<ActiveListItem>(value, ActiveListItem::class.java)
            }
        }

        // Flat fields are read only when no nested object was found. An id that is absent, zero or
        // negative means no linked activity.
        val activeId = obj.longValue("active_id", "activity_id")
        if (activeId <= 0L) return null
        val activeTitle = obj.stringValue("active_title", "activity_title")
        val acvstat = obj.intValue("acvstat")
        val acvstatTxt = obj.stringValue("acvstat_txt", "acvstatTxt")
        return ActiveListItem(
            aid = activeId,
            title = activeTitle,
            acvstat = acvstat,
            acvstatTxt = acvstatTxt
        )
    }

    private fun normalizeImageUrl(raw: String): String {
        val value = raw.trim()
        if (value.isBlank()) return ""
        if (value.startsWith("data:")) return value
        if (value.startsWith("//")) return "https:$value"
        return MediaUrlHelper.toAbsoluteUrl(
            raw = value,
            fallbackBase = "https://cdn.example"
        )
    }

    /**
     * Keys are tried in order, and the first that holds an array, or a string encoding one,
     * decides the result. An empty "items" array therefore returns empty without consulting
     * "places". Elements the context returns null for are dropped.
     */
    private fun decodePlaceItems(obj: JsonObject, context: JsonDeserializationContext?): List<TripPlanPlaceItem> {
        val candidates = listOf("items", "places", "list")
        for (key in candidates) {
            val element = obj[key] ?: continue
            if (element.isJsonArray) {
                return element.asJsonArray.mapNotNull {
                    context?.deserialize<TripPlanPlaceItem>(it, TripPlanPlaceItem::class.java)
                }
            }
            if (element.isJsonPrimitive && element.asJsonPrimitive.isString) {
                val raw = element.asString.trim()
                if (raw.startsWith("[") && raw.endsWith("]")) {
                    // Malformed bracketed text becomes null here, so the loop moves on to the next
                    // candidate key.
                    val parsed = runCatching { JsonParser.parseString(raw) }.getOrNull()
                    if (parsed != null && parsed.isJsonArray) {
                        return parsed.asJsonArray.mapNotNull {
                            context?.deserialize<TripPlanPlaceItem>(it, TripPlanPlaceItem::class.java)
                        }
                    }
                }
            }
        }
        return emptyList()
    }
}
