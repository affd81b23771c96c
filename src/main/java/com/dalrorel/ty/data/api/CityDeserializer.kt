/*
 * Gson deserializer that reduces a city value to one string: JSON null gives null, an array gives
 * its first element or null when empty, a primitive gives its text, and an object gives null.
 */
package com.dalrorel.ty.data.api

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

/**
 * 自定义反序列化器，处理 city 字段可能是数组的情况
 */
class CityDeserializer : JsonDeserializer<String?> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): String? {
        if (json == null || json.isJsonNull) {
            return null
        }
        
        if (json.isJsonArray) {
            val jsonArray = json.asJsonArray
            return if (jsonArray.size() > 0) {
                // Extra elements are dropped, e.g. ["A","B"] gives "A".
                jsonArray[0].asString
            } else {
                null
            }
        }
        
        if (json.isJsonPrimitive) {
            return json.asString
        }
        
        return null
    }
}
