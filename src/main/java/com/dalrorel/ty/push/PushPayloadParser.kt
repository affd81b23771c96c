/*
 * JSON null members are dropped, and primitives keep their plain text, so
 * {"id":12,"x":null,"o":{"a":1}} gives id → "12" and o → "{\"a\":1}". A top-level array or a bare
 * value yields an empty map.
 */
package com.dalrorel.ty.push

import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Turns a vendor push's JSON payload into the flat string map the router reads; nested values
 * keep their JSON text, and a blank or invalid payload gives an empty map.
 */
object PushPayloadParser {
    fun parseJsonToMap(json: String?): Map<String, String> {
        if (json.isNullOrBlank()) return emptyMap()
        val root = runCatching { JsonParser.parseString(json) }.getOrNull()
        if (root == null || !root.isJsonObject) return emptyMap()
        return (root as JsonObject).entrySet()
            .filter { !it.value.isJsonNull }
            .associate { (key, value) ->
                key to if (value.isJsonPrimitive) value.asString else value.toString()
            }
    }
}
