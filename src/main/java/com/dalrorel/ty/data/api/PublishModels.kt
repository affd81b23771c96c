package com.dalrorel.ty.data.api

import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive

// Reads the post id from an object ("pid", then "post_id", then "id") or from a bare primitive.
fun JsonElement?.extractReleasePostId(): Long? {
    // JSON null and a missing element both mean no post id.
    if (this == null || isJsonNull) return null
    if (isJsonObject) {
        val obj = asJsonObject
        // A key present but not convertible to a number falls through to the next key instead of
        // failing.
        return obj.get("pid")?.asLongOrNull()
            ?: obj.get("post_id")?.asLongOrNull()
            ?: obj.get("id")?.asLongOrNull()
    }
    if (isJsonPrimitive) return asJsonPrimitive.asLongOrNull()
    return null
}

/**
 * Gson throws when the value cannot be read as a long; this turns that into null.
 */
private fun JsonElement.asLongOrNull(): Long? = runCatching { asLong }.getOrNull()
private fun JsonPrimitive.asLongOrNull(): Long? = runCatching { asLong }.getOrNull()
