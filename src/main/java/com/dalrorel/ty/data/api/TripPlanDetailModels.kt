/*
 * Lenient readers that pull typed values out of a Gson JsonObject for the trip plan deserializer.
 * Each takes candidate keys and returns the first usable value in key order. A key that is
 * missing, is JSON null, is not a primitive or fails to parse moves on to the next key. When none
 * works, the reader returns a default: "" for strings, 0L for longValue, and null for the rest.
 */
package com.dalrorel.ty.data.api

import com.google.gson.JsonObject
import java.util.Locale

internal fun JsonObject.stringValue(vararg keys: String): String {
    keys.forEach { key ->
        val value = this[key]
        if (value != null && value.isJsonPrimitive) {
            // Numbers and booleans come back as their text, so 12 reads as "12".
            return value.asJsonPrimitive.asString.trim()
        }
    }
    return ""
}

internal fun JsonObject.intValue(vararg keys: String): Int? {
    keys.forEach { key ->
        val value = this[key]
        if (value != null && value.isJsonPrimitive) {
            val primitive = value.asJsonPrimitive
            // A JSON number is truncated, so 2.9 gives 2. The string "2.9" fails toIntOrNull and
            // moves on to the next key.
            if (primitive.isNumber) return primitive.asNumber.toInt()
            if (primitive.isString) primitive.asString.trim().toIntOrNull()?.let { return it }
        }
    }
    return null
}

/**
 * Returns 0L when nothing matches, so an absent value and a real zero look the same;
 * longValueOrNull keeps them apart.
 */
internal fun JsonObject.longValue(vararg keys: String): Long {
    keys.forEach { key ->
        val value = this[key]
        if (value != null && value.isJsonPrimitive) {
            val primitive = value.asJsonPrimitive
            if (primitive.isNumber) return primitive.asNumber.toLong()
            if (primitive.isString) primitive.asString.trim().toLongOrNull()?.let { return it }
        }
    }
    return 0L
}

internal fun JsonObject.longValueOrNull(vararg keys: String): Long? {
    keys.forEach { key ->
        val value = this[key]
        if (value != null && value.isJsonPrimitive) {
            val primitive = value.asJsonPrimitive
            if (primitive.isNumber) return primitive.asNumber.toLong()
            if (primitive.isString) primitive.asString.trim().toLongOrNull()?.let { return it }
        }
    }
    return null
}

internal fun JsonObject.doubleValue(vararg keys: String): Double? {
    keys.forEach { key ->
        val value = this[key]
        if (value != null && value.isJsonPrimitive) {
            val primitive = value.asJsonPrimitive
            if (primitive.isNumber) return primitive.asNumber.toDouble()
            if (primitive.isString) primitive.asString.trim().toDoubleOrNull()?.let { return it }
        }
    }
    return null
}

internal fun JsonObject.boolValue(vararg keys: String): Boolean? {
    keys.forEach { key ->
        val value = this[key]
        if (value != null && value.isJsonPrimitive) {
            val primitive = value.asJsonPrimitive
            if (primitive.isBoolean) return primitive.asBoolean
            // The number is truncated before testing, so 2 is true but 0.5 is false.
            if (primitive.isNumber) return primitive.asNumber.toInt() != 0
            if (primitive.isString) {
                val raw = primitive.asString.trim().lowercase(Locale.ROOT)
                // Strings outside these two sets, such as "on", match neither and fall through to
                // the next key.
                if (raw in listOf("1", "true", "yes")) return true
                if (raw in listOf("0", "false", "no")) return false
            }
        }
    }
    return null
}
