/*
 * Turns a JSON value of varying shape into a flat list of avatar URL strings. deserialize hands
 * the element to parseElement, which walks arrays recursively, takes one URL from each object
 * through extractAvatarFromObject, and sends strings to parseStringValue. A string holding
 * embedded JSON is parsed again and fed back into parseElement. An empty result becomes null, so
 * callers get either null or a non-empty list.
 */
package com.dalrorel.ty.data.api

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.lang.reflect.Type

class FlexibleAvatarListAdapter : JsonDeserializer<List<String>> {

    override fun deserialize(json: JsonElement?, typeOfT: Type, context: JsonDeserializationContext): List<String>? {
        if (json == null || json.isJsonNull) return null
        return parseElement(json).takeIf { it.isNotEmpty() }
    }

    private fun parseElement(element: JsonElement): List<String> {
        return when {
            element.isJsonArray -> {
                buildList {
                    element.asJsonArray.forEach { addAll(parseElement(it)) }
                }
            }
            // An object adds at most one entry, and adds none when no key yields a usable string.
            element.isJsonObject -> extractAvatarFromObject(element.asJsonObject)?.let(::listOf) ?: emptyList()
            element.isJsonPrimitive && element.asJsonPrimitive.isString -> {
                parseStringValue(element.asString)
            }
            else -> emptyList()
        }
    }

    private fun parseStringValue(raw: String): List<String> {
        // Escaped slashes are unescaped first, so "a\/b" becomes "a/b". Text that is blank or the
        // literal "null" in any case is dropped.
        val value = raw.trim().replace("\\/", "/")
        if (value.isBlank() || value.equals("null", ignoreCase = true)) return emptyList()

        // Strings may carry embedded JSON objects or arrays
        return when {
            value.startsWith("{") && value.endsWith("}") -> {
                // Malformed embedded JSON is caught and yields an empty list instead of failing
                // the whole deserialization.
                runCatching {
                    extractAvatarFromObject(JsonParser.parseString(value).asJsonObject)?.let(::listOf) ?: emptyList()
                }.getOrDefault(emptyList())
            }
            value.startsWith("[") && value.endsWith("]") -> {
                runCatching {
                    parseElement(JsonParser.parseString(value))
                }.getOrDefault(emptyList())
            }
            else -> listOf(value)
        }
    }

    private fun extractAvatarFromObject(obj: JsonObject): String? {
        val keys = listOf("avatar", "avatar_url", "avatarUrl", "url", "")
        // Keys are tried in list order. The first one whose value is a non-blank string other than
        // "null" wins, and later keys are never checked.
        for (key in keys) {
            val avatar = obj.get(key)
            if (avatar != null && avatar.isJsonPrimitive && avatar.asJsonPrimitive.isString) {
                val avatarUrl = avatar.asString.trim().replace("\\/", "/")
                if (avatarUrl.isNotBlank() && !avatarUrl.equals("null", ignoreCase = true)) {
                    return avatarUrl
                }
            }
        }
        return null
    }
}
