/*
 * Gson deserializer that turns a media field into a list of ActiveMediaItem, whatever JSON shape
 * arrives. deserialize dispatches on the element type: an array goes to parseArray, a lone object
 * to parseItem, and a string to parseJsonString, which reparses embedded JSON with org.json. Each
 * path reads the source from "src", then "url", then "image".
 */
package com.dalrorel.ty.data.api

import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.lang.reflect.Type
import org.json.JSONArray
import org.json.JSONObject

// 活动发布后后端返回的 media 结构可能与列表不一致（如对象/字符串），做宽松解析
class ActiveMediaListAdapter : JsonDeserializer<List<ActiveMediaItem>> {
    override fun deserialize(json: JsonElement?, typeOfT: Type, context: JsonDeserializationContext): List<ActiveMediaItem> {
        if (json == null || json.isJsonNull) return emptyList()
        return when {
            json.isJsonArray -> parseArray(json.asJsonArray, context)
            json.isJsonObject -> listOf(parseItem(json.asJsonObject, context))
            json.isJsonPrimitive && json.asJsonPrimitive.isString -> {
                val raw = json.asString
                parseJsonString(raw, context)
            }
            else -> emptyList()
        }
    }

    private fun parseArray(array: JsonArray, context: JsonDeserializationContext): List<ActiveMediaItem> {
        return array.mapNotNull { el ->
            when {
                el.isJsonObject -> parseItem(el.asJsonObject, context)
                // A primitive element is used as the source text itself, so the number 5 becomes
                // "5", and blank strings are dropped here.
                el.isJsonPrimitive -> ActiveMediaItem(el.asJsonPrimitive.asString).takeIf { it.src.isNotBlank() }
                else -> null
            }
        }.filter { it.src.isNotBlank() }
    }

    private fun parseJsonString(raw: String, context: JsonDeserializationContext): List<ActiveMediaItem> {
        val t = raw.trim()
        if (t.isEmpty()) return emptyList()
        // Text that starts with neither a bracket nor a brace is a bare source, so "  a.jpg "
        // becomes one item "a.jpg".
        if (!t.startsWith("[") && !t.startsWith("{")) return listOf(ActiveMediaItem(t))
        return try {
            when {
                t.startsWith("[") -> {
                    val arr = JSONArray(t)
                    (0 until arr.length()).mapNotNull { i ->
                        when (val e = arr.get(i)) {
                            is JSONObject -> e.optString("src", e.optString("url", e.optString("image", ""))).takeIf { it.isNotBlank() }?.let { ActiveMediaItem(it) }
                            is String -> if (e.isNotBlank()) ActiveMediaItem(e) else null
                            else -> null
                        }
                    }
                }
                else -> {
                    val obj = JSONObject(t)
                    val src = obj.optString("src", obj.optString("url", obj.optString("image", "")))
                    if (src.isNotBlank()) listOf(ActiveMediaItem(src)) else emptyList()
                }
            }
        } catch (_: Exception) {
            // Malformed embedded JSON yields an empty list instead of failing the whole response.
            emptyList()
        }
    }

    private fun parseItem(obj: JsonObject, context: JsonDeserializationContext): ActiveMediaItem {
        // A key whose value is not a primitive, such as a nested object, is skipped and the next
        // key is tried. If none is found, src is empty.
        val src = obj.get("src")?.takeIf { it.isJsonPrimitive }?.asString ?: obj.get("url")?.takeIf { it.isJsonPrimitive }?.asString ?: obj.get("image")?.takeIf { it.isJsonPrimitive }?.asString ?: ""
        return ActiveMediaItem(src)
    }
}
