/*
 * Gson deserializer that turns a loosely typed string-list field into a trimmed list of non-blank
 * strings.
 */
package com.dalrorel.ty.data.api

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.lang.reflect.Type

/**
 * 字符串列表字段：接口可能返回 JSON 数组、数组形式的 JSON 字符串或单个字符串，统一转为 List<String>，
 * 空白项去掉，null 为空列表。
 */
class StringListAdapter : JsonDeserializer<List<String>> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): List<String> {
        if (json == null || json.isJsonNull) return emptyList()
        if (json.isJsonArray) {
            // Items that are not primitives, such as nested objects, are dropped, and numbers or
            // booleans are kept as their text.
            return json.asJsonArray
                .filter { it.isJsonPrimitive }
                .map { it.asString.trim() }
                .filter { it.isNotBlank() }
        }
        if (!json.isJsonPrimitive) return emptyList()
        val raw = json.asString.trim()
        if (raw.isBlank()) return emptyList()
        if (raw.startsWith("[")) {
            // A string like ["a", " "] is parsed and passed back through the array branch, giving
            // [a]. Malformed JSON gives an empty list instead of throwing.
            return runCatching { deserialize(JsonParser.parseString(raw), typeOfT, context) }.getOrDefault(emptyList())
        }
        return listOf(raw)
    }
}
