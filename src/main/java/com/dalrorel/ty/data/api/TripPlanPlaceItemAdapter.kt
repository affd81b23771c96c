/*
 * Turns one trip-plan place JSON object into a TripPlanPlaceItem and accepts loosely typed fields.
 * deserialize reads each key with defaults and clamps, and derives the POI sync fields from poi_id
 * and the library-link flag. Image lists go through parseStringList and then normalizeUrlList,
 * while single URLs go through normalizeImageUrl. A null element yields a default item.
 */
package com.dalrorel.ty.data.api

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.dalrorel.ty.utils.MediaUrlHelper
import java.lang.reflect.Type
import kotlin.math.max

/**
 * 后端可能把 image_urls / note_images_json 返回成字符串而非数组，用此适配器兼容。
 */
internal class TripPlanPlaceItemAdapter : JsonDeserializer<TripPlanPlaceItem> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): TripPlanPlaceItem {
        // A JSON null yields an all-default item. A non-object element such as an array makes
        // asJsonObject throw.
        val jo = json?.asJsonObject ?: return TripPlanPlaceItem()
        val poiId = jo.longValueOrNull("poi_id")
        // Without an explicit flag, a positive poi_id counts as linked to the library
        val isLibraryLinked = jo.boolValue("is_library_linked") ?: ((poiId ?: 0L) > 0L)
        val isSelected = jo.boolValue("is_selected")
        // day_no is clamped to at least 1, so a missing value or -2 becomes 1. A blank category
        // gets a fixed default, and a missing is_selected means selected.
        return TripPlanPlaceItem(
            id = jo.longValue("id"),
            planId = jo.longValueOrNull("plan_id"),
            poiId = poiId,
            poiCode = jo.stringValue("poi_code"),
            amapPoiId = jo.stringValue("amap_poi_id"),
            dayNo = max(1, jo.intValue("day_no") ?: 1),
            sortOrder = jo.intValue("sort_order") ?: 0,
            name = jo.stringValue("name"),
            originalName = jo.stringValue("original_name"),
            address = jo.stringValue("address"),
            category = jo.stringValue("category").ifBlank { "景点" },
            imageUrl = normalizeImageUrl(jo.stringValue("image_url")),
            latitude = jo.doubleValue("latitude"),
            longitude = jo.doubleValue("longitude"),
            distanceText = jo.stringValue("distance_text"),
            matchConfidence = jo.doubleValue("match_confidence") ?: 0.0,
            matchStatus = jo.intValue("match_status") ?: 0,
            sourceLine = jo.stringValue("source_line"),
            note = jo.stringValue("note"),
            aiIntroSnapshot = jo.stringValue("ai_intro_snapshot"),
            aiIntroModel = jo.stringValue("ai_intro_model"),
            featureCode = jo.stringValue("feature_code"),
            imageUrls = parseStringList(jo.get("image_urls")).normalizeUrlList(),
            imageSource = jo.stringValue("image_source"),
            detailAddress = jo.stringValue("detail_address"),
            phone = jo.stringValue("phone"),
            businessHours = jo.stringValue("business_hours"),
            rating = jo.doubleValue("rating"),
            introSource = jo.stringValue("intro_source"),
            isLibraryLinked = isLibraryLinked,
            poiSyncStatus = if (poiId != null && poiId > 0) {
                // A positive poi_id forces status 1 and an empty error, whatever the server sent.
                // This also holds when is_library_linked is explicitly false.
                1
            } else if (isLibraryLinked) {
                1
            } else {
                // Only items with no positive poi_id that are not library-linked keep the server's
                // sync status, which defaults to 0.
                jo.intValue("poi_sync_status") ?: 0
            },
            poiSyncError = if (poiId != null && poiId > 0) {
                ""
            } else if (isLibraryLinked) {
                ""
            } else {
                jo.stringValue("poi_sync_error")
            },
            poiLastSyncedAt = jo.longValue("poi_last_synced_at"),
            isSelected = isSelected ?: true,
            transportMode = jo.stringValue("transport_mode"),
            noteTime = jo.stringValue("note_time"),
            noteImages = parseStringList(jo.get("note_images_json")).normalizeUrlList()
        )
    }

    /**
     * Accepts a real array, a string (plain or holding a JSON array) or an object with a URL key.
     * Every other shape yields an empty list.
     */
    private fun parseStringList(el: JsonElement?): List<String> {
        if (el == null || el.isJsonNull) return emptyList()
        if (el.isJsonArray) {
            // Non-primitive elements are dropped, numeric primitives become their text, and
            // entries that are blank after trimming are removed.
            return el.asJsonArray
                .mapNotNull { item -> if (item.isJsonPrimitive) item.asString.trim() else null }
                .filter { url -> url.isNotEmpty() }
        }
        if (el.isJsonPrimitive && el.asJsonPrimitive.isString) {
            // Strips surrounding quotes and unescapes "\/", so the value "a\/b.jpg" with its
            // quotes becomes a/b.jpg.
            val s = el.asString
                .trim()
                .trim('"')
                .replace("\\/", "/")
            if (s.isBlank()) return emptyList()
            // Bracketed text is parsed as JSON, so ["x.jpg"," "] gives [x.jpg]. A parse failure or
            // a non-array result keeps the whole string as one entry.
            return if (s.startsWith("[") && s.endsWith("]")) {
                runCatching {
                    val parsed = JsonParser.parseString(s)
                    if (parsed.isJsonArray) {
                        parsed.asJsonArray
                            .mapNotNull { item -> if (item.isJsonPrimitive) item.asString.trim() else null }
                            .filter { url -> url.isNotEmpty() }
                    } else {
                        listOf(s)
                    }
                }.getOrElse { listOf(s) }
            } else {
                // A plain string is taken as a single URL and is never split on commas.
                listOf(s)
            }
        }
        if (el.isJsonObject) {
            val obj = el.asJsonObject
            // Keys are tried in this order, so {"url":"a","src":"b"} yields "b". A blank value
            // here is removed later by normalizeUrlList.
            val primitiveUrl = listOf("src", "url", "imgsrc", "image")
                .firstNotNullOfOrNull { key ->
                    obj.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.trim()
                }
            return primitiveUrl?.let { listOf(it) } ?: emptyList()
        }
        return emptyList()
    }

    /**
     * Blank results are dropped so that callers see only usable URLs.
     */
    private fun List<String>.normalizeUrlList(): List<String> =
        map { value -> normalizeImageUrl(value) }
            .filter { value -> value.isNotBlank() }

    private fun normalizeImageUrl(raw: String): String {
        val value = raw.trim()
        if (value.isBlank()) return ""
        if (value.startsWith("data:")) return value
        if (value.startsWith("//")) return "https:$value"
        return MediaUrlHelper.toAbsoluteUrl(value, baseUrl = "https://media.example")
    }
}
