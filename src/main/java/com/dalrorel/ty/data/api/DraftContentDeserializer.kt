/*
 * Gson deserializer that always returns a non-blank display string for the draft body; every
 * unusable JSON shape maps to one placeholder.
 */
package com.dalrorel.ty.data.api

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * 草稿正文字段：接口返回字符串，部分环境为数字、空串、对象 {"content":"..."} 等，统一转为非空展示用字符串，避免 JSON 解析失败。
 */
class DraftContentDeserializer : JsonDeserializer<String> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): String {
        val fallback = "草稿内容"
        if (json == null || json.isJsonNull) return fallback
        return when {
            // Numbers and booleans also land here, so 12 becomes "12"; blank text uses the
            // placeholder.
            json.isJsonPrimitive -> json.asString.ifBlank { fallback }
            json.isJsonObject -> {
                val inner = json.asJsonObject.get("content")
                // A nested object or array under "content" is not unwrapped further and gives the
                // placeholder.
                if (inner != null && inner.isJsonPrimitive) inner.asString.ifBlank { fallback } else fallback
            }
            else -> fallback
        }
    }
}
