/*
 * Turns an image field into a list of ImageItem: deserialize first normalizes the input into one
 * JsonArray through elementToArray, then maps each element and drops any it cannot read, so the
 * result is never null.
 */
package com.dalrorel.ty.data.api

import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import java.lang.reflect.Type

/**
 * 后端图片字段可能为数组、单个对象或 JSON 字符串，统一解析为 List<ImageItem>
 */
class ImageItemListAdapter : JsonDeserializer<List<ImageItem>> {
    
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): List<ImageItem> {
        if (json == null || json.isJsonNull) return emptyList()
        
        val jsonArray = when {
            json.isJsonArray || json.isJsonObject -> elementToArray(json)
            json.isJsonPrimitive && json.asJsonPrimitive.isString -> {
                val str = json.asString
                // A blank or unparseable string yields an empty list instead of an error.
                if (str.isBlank()) JsonArray()
                else try {
                    elementToArray(JsonParser.parseString(str))
                } catch (_: JsonSyntaxException) {
                    JsonArray()
                }
            }
            else -> JsonArray()
        }
        
        return jsonArray.mapNotNull { elem ->
            when {
                elem.isJsonObject -> {
                    val obj = elem.asJsonObject
                    // The first non-null key among src, imgsrc, url and image wins, so
                    // {"imgsrc":"a","url":"b"} gives "a"; a blank value there is not replaced by a
                    // later key and the entry is dropped.
                    val src = obj.get("src")?.takeUnless { it.isJsonNull }?.asString
                        ?: obj.get("imgsrc")?.takeUnless { it.isJsonNull }?.asString
                        ?: obj.get("url")?.takeUnless { it.isJsonNull }?.asString
                        ?: obj.get("image")?.takeUnless { it.isJsonNull }?.asString
                    src?.takeIf { it.isNotBlank() }?.let { ImageItem(src = it) }
                }
                // Bare strings count as addresses; numbers, booleans and nested arrays are
                // skipped.
                elem.isJsonPrimitive && elem.asJsonPrimitive.isString -> ImageItem(src = elem.asString).takeIf { it.src.isNotBlank() }
                else -> null
            }
        }
    }
    
    /**
     * Wraps a lone object in a one-element array so both shapes share the mapping; any other
     * element becomes empty.
     */
    private fun elementToArray(element: JsonElement): JsonArray = when {
        element.isJsonArray -> element.asJsonArray
        element.isJsonObject -> JsonArray().apply { add(element.asJsonObject) }
        else -> JsonArray()
    }
}
