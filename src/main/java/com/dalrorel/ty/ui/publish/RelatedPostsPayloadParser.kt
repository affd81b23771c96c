/*
 * Turns a loosely shaped JSON response into a list of Post objects. decodePosts first reads a
 * status from "status" or "code", at the root or under "data", and throws with the response
 * message unless it is 200. It then calls extractPostsPayload, which walks the JSON through
 * wrapper keys, a single post-shaped object, numeric-indexed maps or maps of objects. Each object
 * found is converted by a lenient Gson instance, and any that fails is dropped. The only state is
 * that Gson instance.
 */
package com.dalrorel.ty.ui.publish

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.dalrorel.ty.data.model.Post

internal object RelatedPostsPayloadParser {
    private val gson = GsonBuilder()
        .setLenient()
        .disableHtmlEscaping()
        .create()

    fun decodePosts(raw: JsonElement, label: String): List<Post> {
        // A missing or unreadable status is treated as 200, so a bare array passes this check.
        val statusCode = status(raw) ?: 200
        val message = message(raw)
        if (statusCode != 200) {
            throw IllegalStateException(message ?: "获取相关动态失败")
        }
        // A response with no recognizable payload and one with an empty payload both give an empty
        // list rather than an error.
        val payload = extractPostsPayload(raw) ?: return emptyList()
        if (payload.isEmpty()) return emptyList()
        val decoded = payload.mapNotNull { item ->
            runCatching { gson.fromJson(item, Post::class.java) }.getOrNull()
        }
        // Throws only when objects were found but none converted; for example, three items that
        // all fail to convert raise an exception carrying the response message.
        if (decoded.isNotEmpty()) return decoded
        throw IllegalStateException(message ?: "获取相关动态失败")
    }

    /**
     * Root keys win over "data" keys, and "status" wins over "code" at each level; for example,
     * {"code":0,"data":{"status":200}} yields 0.
     */
    private fun status(raw: JsonElement): Int? {
        val root = asJsonObjectOrNull(raw) ?: return null
        intValue(root, "status")?.let { return it }
        intValue(root, "code")?.let { return it }

        val nested = childObject(root, "data") ?: return null
        intValue(nested, "status")?.let { return it }
        intValue(nested, "code")?.let { return it }
        return null
    }

    /**
     * Searches up to two "data" levels deep, but stops at the first level whose "data" is not an
     * object.
     */
    private fun message(raw: JsonElement): String? {
        val root = asJsonObjectOrNull(raw) ?: return null
        stringValue(root, "message")?.let { return it }

        val nested = childObject(root, "data") ?: return null
        stringValue(nested, "message")?.let { return it }

        val nestedData = childObject(nested, "data") ?: return null
        return stringValue(nestedData, "message")
    }

    private fun extractPostsPayload(element: JsonElement): List<JsonObject>? {
        return when {
            element.isJsonArray -> extractPostsPayload(element.asJsonArray)
            element.isJsonObject -> extractPostsPayload(element.asJsonObject)
            else -> null
        }
    }

    private fun extractPostsPayload(array: JsonArray): List<JsonObject>? {
        if (array.size() == 0) return emptyList()
        val objects = array.mapNotNull { item ->
            item.takeIf { it.isJsonObject }?.asJsonObject
        }
        // All-or-nothing: a single non-object element, such as a string, makes the whole array
        // unusable, so the object overload moves on to its next wrapper key.
        return objects.takeIf { it.size == array.size() }
    }

    /**
     * Tries wrapper keys in the listed order, then the object itself as one post, then a numeric
     * index map, then any map of objects, and the first match wins. A wrapper key whose content
     * cannot be read is skipped.
     */
    private fun extractPostsPayload(obj: JsonObject): List<JsonObject>? {
        listOf("data", "result", "list", "items", "posts", "rows").forEach { key ->
            val nested = childElement(obj, key)
            if (nested != null) {
                extractPostsPayload(nested)?.let { return it }
            }
        }

        if (looksLikePostPayload(obj)) {
            return listOf(obj)
        }

        // Objects keyed by numeric indices are taken in index order.
        val indexedEntries = obj.entrySet()
            .mapNotNull { (key, _) -> key.toIntOrNull() }
            .sorted()
        // Applies only when every key parses as an integer and every value is an object; for
        // example, {"1":{},"0":{}} returns the "0" object and then the "1" object.
        if (indexedEntries.isNotEmpty() && indexedEntries.size == obj.entrySet().size) {
            val ordered = indexedEntries.mapNotNull { index ->
                obj.get(index.toString())?.takeIf { it.isJsonObject }?.asJsonObject
            }
            if (ordered.size == indexedEntries.size) {
                return ordered
            }
        }

        // This fallback keeps the map's entry order and needs every value to be an object.
        val mapObjects = obj.entrySet()
            .mapNotNull { (_, value) -> value.takeIf { it.isJsonObject }?.asJsonObject }
            .takeIf { it.isNotEmpty() && it.size == obj.entrySet().size }
        if (mapObjects != null) {
            return mapObjects
        }

        return null
    }

    /**
     * Needs an id key, "uid" and at least one body key; only key presence is checked, not the
     * values.
     */
    private fun looksLikePostPayload(obj: JsonObject): Boolean {
        val keys = obj.entrySet().map { it.key }.toSet()
        val hasIdentity = keys.contains("pid") || keys.contains("id")
        val hasAuthor = keys.contains("uid")
        val hasBody = keys.contains("content") || keys.contains("imgsrc") || keys.contains("viosrc")
        return hasIdentity && hasAuthor && hasBody
    }

    private fun asJsonObjectOrNull(element: JsonElement?): JsonObject? {
        return element?.takeIf { it.isJsonObject }?.asJsonObject
    }

    private fun childElement(obj: JsonObject, key: String): JsonElement? {
        // A JSON null value counts as absent, just like a missing key.
        return obj.takeIf { it.has(key) && !it.get(key).isJsonNull }?.get(key)
    }

    private fun childObject(obj: JsonObject, key: String): JsonObject? {
        return childElement(obj, key)?.takeIf { it.isJsonObject }?.asJsonObject
    }

    private fun stringValue(obj: JsonObject, key: String): String? {
        val value = childElement(obj, key) ?: return null
        if (!value.isJsonPrimitive) return null
        val primitive = value.asJsonPrimitive
        // A non-string primitive uses its JSON text, so 5 becomes "5"; the result is trimmed.
        return when {
            primitive.isString -> primitive.asString
            else -> primitive.toString()
        }.trim()
    }

    private fun intValue(obj: JsonObject, key: String): Int? {
        val value = childElement(obj, key) ?: return null
        if (!value.isJsonPrimitive) return null
        val primitive = value.asJsonPrimitive
        return when {
            // toInt truncates fractional numbers, so 200.9 becomes 200. Booleans map to 1 or 0,
            // and a non-numeric string gives null.
            primitive.isNumber -> primitive.asNumber.toInt()
            primitive.isString -> primitive.asString.trim().toIntOrNull()
            primitive.isBoolean -> if (primitive.asBoolean) 1 else 0
            else -> null
        }
    }
}
