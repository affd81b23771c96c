/*
 * Turns raw trip-plan text into a payload by first reading it as a JSON object, then as a JSON
 * string that wraps one, and returns null when neither works.
 */
package com.dalrorel.ty.data.api

import com.google.gson.Gson

object ActivityTripPlanParser {
    private val gson = Gson()

    fun parse(raw: String?): ActivityTripPlanPayload? {
        val text = raw?.trim().orEmpty()
        // Null, empty or whitespace-only input returns null without parsing.
        if (text.isBlank()) return null

        // Parse errors become null here, so the wrapped-string path is tried next.
        val objectPayload = runCatching {
            gson.fromJson(text, ActivityTripPlanPayload::class.java)
        }.getOrNull()
        if (objectPayload != null) {
            return objectPayload
        }

        // The payload may arrive as a JSON string that itself contains the JSON object.
        return runCatching {
            val inner = gson.fromJson(text, String::class.java)
            if (inner.isNullOrBlank()) null else gson.fromJson(inner, ActivityTripPlanPayload::class.java)
        }.getOrNull()
    }
}
