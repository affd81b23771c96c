/*
 * Converts JSON values to Long for Gson in both directions and never yields null. Deserialization
 * accepts numbers, numeric strings and two date-time string layouts, which become epoch seconds.
 * Anything else becomes 0.
 */
package com.dalrorel.ty.data.api

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Locale

class FlexibleLongAdapter : JsonDeserializer<Long?>, JsonSerializer<Long?> {
    override fun serialize(src: Long?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        // A null Long is written as 0.
        return JsonPrimitive(src ?: 0L)
    }

    override fun deserialize(json: JsonElement?, typeOfT: Type, context: JsonDeserializationContext): Long? {
        if (json == null || json.isJsonNull || !json.isJsonPrimitive) return 0L
        val primitive = json.asJsonPrimitive
        // Fractional numbers are truncated, so 3.7 becomes 3.
        if (primitive.isNumber) return primitive.asNumber.toLong()
        if (primitive.isString) {
            val raw = primitive.asString.trim()
            raw.toLongOrNull()?.let { return it }
            // The layouts are tried in order using the default locale and time zone. A parse
            // failure is swallowed and the next layout is tried. Milliseconds are divided with
            // integer division, so 1500 ms becomes 1.
            val patterns = listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm")
            for (p in patterns) {
                try {
                    val sdf = SimpleDateFormat(p, Locale.getDefault())
                    val date = sdf.parse(raw)
                    // Date strings are converted to epoch seconds
                    if (date != null) return date.time / 1000
                } catch (_: Exception) {}
            }
        }
        // Unparseable strings and booleans end here as 0.
        return 0L
    }
}
