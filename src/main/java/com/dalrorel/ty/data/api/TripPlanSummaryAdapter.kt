/*
 * Builds a TripPlanSummary from a JSON object by hand, and tolerates keys that are missing, null,
 * of the wrong kind or sent as strings. deserialize reads each field through the typed readers at
 * the bottom. Those readers try one or more key names in order and fall back to a default.
 * deserialize then clamps the counts and visibility into range. Image URLs are made absolute, the
 * nested user is decoded through the Gson context, and the linked activity comes either from an
 * embedded object or from flat activity fields.
 */
package com.dalrorel.ty.data.api

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.dalrorel.ty.utils.MediaUrlHelper
import java.lang.reflect.Type

internal class TripPlanSummaryAdapter : JsonDeserializer<TripPlanSummary> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type,
        context: JsonDeserializationContext?
    ): TripPlanSummary {
        // Only a null element yields the default summary; asJsonObject throws for arrays and
        // primitives.
        val obj = json?.asJsonObject ?: return TripPlanSummary()
        val id = obj.longValue("id")
        val uid = obj.longValue("uid")
        // A missing, non-primitive or blank title falls back to the same default title the data
        // class uses.
        val title = obj.stringValue("title").ifBlank { "新行程" }
        val sourceUrl = obj.stringValue("source_url")
        val cover = normalizeImageUrl(obj.stringValue("cover_image_url"))
        // A missing, unparsable, zero or negative day count becomes 1.
        val dayCount = (obj.intValue("day_count") ?: 1).coerceAtLeast(1)
        // When night_count is absent or unparsable it is derived from the clamped day count, so 3
        // days give 2 nights and 1 day gives 0.
        val nightCount = (obj.intValue("night_count") ?: (dayCount - 1).coerceAtLeast(0)).coerceAtLeast(0)
        val placeCount = (obj.intValue("place_count") ?: 0).coerceAtLeast(0)
        val updatedAt = obj.longValue("updated_at")
        // Missing visibility means 1, and other values are clamped to 0..2, so 5 becomes 2 and -1
        // becomes 0.
        val visibility = (obj.intValue("visibility") ?: 1).coerceIn(0, 2)
        val isRecommended = obj.boolValue("is_recommended") ?: false
        val recommendWeight = (obj.intValue("recommend_weight") ?: 0).coerceAtLeast(0)
        // The user is decoded only from a JSON object, through the context so that TripPlanUser's
        // per-field adapters apply; a null context leaves the author null.
        val user = obj.get("user")
            ?.takeIf { it.isJsonObject }
            ?.let { context?.deserialize<TripPlanUser>(it, TripPlanUser::class.java) }
            ?.let {
                // The avatar is stored already resolved against the media base URL, and a null
                // avatar is passed as an empty string.
                it.copy(
                    avatar = MediaUrlHelper.toAbsoluteUrl(
                        it.avatar.orEmpty(),
                        baseUrl = "https://media.tripapp.example"
                    )
                )
            }
        val linkedActivity = decodeLinkedActivity(obj, context)

        return TripPlanSummary(
            id = id,
            uid = uid,
            title = title,
            sourceUrl = sourceUrl,
            coverImageUrl = cover,
            dayCount = dayCount,
            nightCount = nightCount,
            placeCount = placeCount,
            updatedAt = updatedAt,
            visibility = visibility,
            isRecommended = isRecommended,
            recommendWeight = recommendWeight,
            user = user,
            linkedActivity = linkedActivity
        )
    }

    private fun decodeLinkedActivity(
        obj: JsonObject,
        context: JsonDeserializationContext?
    ): ActiveListItem? {
        // The keys are tried in this order and the first one holding an object wins; its result is
        // returned even if null, and the flat fields below are then not read.
        val embeddedKeys = listOf(
            "activity",
            "active",
            "activity_info",
            "active_info",
            "linked_activity",
            "linkedActivity"
        )
        for (key in embeddedKeys) {
            val value = obj.get(key)
            if (value != null && value.isJsonObject) {
                return context?.deserialize(value, ActiveListItem::class.java)
            }
        }

        // No embedded activity object: build one from the flat activity fields.
        val activityId = obj.longValue("active_id", "activity_id")
        // longValue gives 0 for a missing or unparsable id, so an absent, zero or negative id
        // means no activity.
        if (activityId <= 0L) return null

        val activeTitle = obj.stringValue("active_title", "activity_title")
        // This is null when acvstat is absent, while the title and status text default to empty
        // strings.
        val acvStat = obj.intValue("acvstat")
        val acvStatTxt = obj.stringValue("acvstat_txt", "acvstatTxt")

        return ActiveListItem(
            aid = activityId,
            title = activeTitle,
            acvstat = acvStat,
            acvstatTxt = acvStatTxt
        )
    }

    /**
     * Blank input gives an empty string and data URIs are kept. Protocol-relative URLs such as
     * //cdn/a.jpg get an https: prefix, and anything else is resolved against the media base URL.
     */
    private fun normalizeImageUrl(raw: String): String {
        val value = raw.trim()
        if (value.isBlank()) return ""
        if (value.startsWith("data:")) return value
        if (value.startsWith("//")) return "https:$value"
        return MediaUrlHelper.toAbsoluteUrl(value, baseUrl = "https://media.tripapp.example")
    }

    /**
     * Takes the trimmed text of the first key that holds a primitive, numbers and booleans
     * included. A blank value still ends the search, and JSON null is skipped because it is not a
     * primitive.
     */
    private fun JsonObject.stringValue(vararg keys: String): String {
        for (key in keys) {
            val element = get(key) ?: continue
            if (element.isJsonPrimitive) return element.asJsonPrimitive.asString.trim()
        }
        return ""
    }

    private fun JsonObject.intValue(vararg keys: String): Int? {
        for (key in keys) {
            val element = get(key) ?: continue
            if (!element.isJsonPrimitive) continue
            val primitive: JsonPrimitive = element.asJsonPrimitive
            // Decimals are truncated, so 2.7 reads as 2.
            if (primitive.isNumber) return primitive.asNumber.toInt()
            // A string such as " 5 " is parsed after trimming; an unparsable one falls through to
            // the next key.
            if (primitive.isString) primitive.asString.trim().toIntOrNull()?.let { return it }
        }
        return null
    }

    /**
     * Same rules as intValue, but the fallback is 0L, so a missing key and an explicit 0 look
     * alike.
     */
    private fun JsonObject.longValue(vararg keys: String): Long {
        for (key in keys) {
            val element = get(key) ?: continue
            if (!element.isJsonPrimitive) continue
            val primitive: JsonPrimitive = element.asJsonPrimitive
            if (primitive.isNumber) return primitive.asNumber.toLong()
            if (primitive.isString) primitive.asString.trim().toLongOrNull()?.let { return it }
        }
        return 0L
    }

    private fun JsonObject.boolValue(vararg keys: String): Boolean? {
        for (key in keys) {
            val element = get(key) ?: continue
            if (!element.isJsonPrimitive) continue
            val primitive: JsonPrimitive = element.asJsonPrimitive
            if (primitive.isBoolean) return primitive.asBoolean
            // Only a non-zero integer part counts as true, so 0.5 reads as false.
            if (primitive.isNumber) return primitive.asNumber.toInt() != 0
            if (primitive.isString) {
                // The match ignores case, and other strings fall through to the next key.
                when (primitive.asString.trim().lowercase()) {
                    "1", "true", "yes" -> return true
                    "0", "false", "no" -> return false
                }
            }
        }
        return null
    }
}
