/*
 * Decodes a plan version's day-notes JSON, given as an object or as a string holding one, into
 * per-day notes and schedule settings. Reserved meta keys set the schedule fields. Numeric keys
 * with non-blank string values become notes.
 */
package com.dalrorel.ty.data.api

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import kotlin.math.max

internal fun decodeDayNotesMeta(element: JsonElement?): TripPlanVersionDayNotesMeta {
    // Returned unchanged for null, non-object or unparseable input: days mode, no day count, empty
    // dates.
    val defaultMeta = TripPlanVersionDayNotesMeta(emptyMap(), "days", null, "", "")
    if (element == null || element.isJsonNull) return defaultMeta
    val obj = when {
        element.isJsonObject -> element.asJsonObject
        element.isJsonPrimitive && element.asJsonPrimitive.isString -> {
            val raw = element.asString.trim()
            if (raw.isBlank()) null else {
                // The brace check skips parsing plain text; a parse failure or non-object result
                // becomes null via runCatching.
                if (!raw.startsWith("{") || !raw.endsWith("}")) null
                else runCatching { JsonParser.parseString(raw).asJsonObject }.getOrNull()
            }
        }
        else -> null
    } ?: return defaultMeta

    val notes = linkedMapOf<Int, String>()
    var scheduleMode = "days"
    var scheduleDayCount: Int? = null
    var scheduleStartDate = ""
    var scheduleEndDate = ""

    fun applyMeta(meta: JsonObject) {
        // Any mode other than dates, in any case and including a missing one, becomes days.
        scheduleMode = when (meta.stringValue("schedule_mode").lowercase()) {
            "dates" -> "dates"
            else -> "days"
        }
        // Counts below 1 are raised to 1, e.g. 0 becomes 1; a missing count stays null.
        scheduleDayCount = meta.intValue("schedule_day_count")?.let { max(1, it) }
        scheduleStartDate = meta.stringValue("schedule_start_date")
        scheduleEndDate = meta.stringValue("schedule_end_date")
    }

    obj.entrySet().forEach { (key, value) ->
        // Schedule metadata is stored under reserved keys next to the per-day notes
        if (key == "__trip_meta__" || key == "2147483647") {
            val metaObj = when {
                value.isJsonObject -> value.asJsonObject
                value.isJsonPrimitive && value.asJsonPrimitive.isString -> {
                    val raw = value.asString.trim()
                    if (!raw.startsWith("{") || !raw.endsWith("}")) null
                    else runCatching { JsonParser.parseString(raw).asJsonObject }.getOrNull()
                }
                else -> null
            }
            // If both reserved keys appear, the later entry's settings overwrite the earlier ones.
            if (metaObj != null) applyMeta(metaObj)
            return@forEach
        }

        // Non-numeric keys are ignored; e.g. key "3" stores a note at index 3.
        val dayIndex = key.toIntOrNull() ?: return@forEach
        if (value.isJsonPrimitive && value.asJsonPrimitive.isString) {
            val note = value.asString.trim()
            // Blank notes are dropped; note order follows the input entries.
            if (note.isNotBlank()) notes[dayIndex] = note
        }
    }

    return TripPlanVersionDayNotesMeta(
        notes = notes,
        scheduleMode = scheduleMode,
        scheduleDayCount = scheduleDayCount,
        scheduleStartDate = scheduleStartDate,
        scheduleEndDate = scheduleEndDate
    )
}
