/*
 * Turns raw vehicle JSON into TeslaVehicleDetailInfo. The string overload parses text and drops
 * message-only replies. The element overload copies the tree with camelCase keys, rewrites boolean
 * speedLimitMode and remoteStart into objects, then binds with a lenient Gson. Parse or binding
 * failures yield null instead of throwing.
 */
package com.dalrorel.ty.data.api

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.dalrorel.ty.data.FlexibleBooleanAdapter
import com.dalrorel.ty.data.FlexibleDoubleAdapter
import com.dalrorel.ty.data.FlexibleIntAdapter

/** Tesla vehicle payloads → [TeslaVehicleDetailInfo]. */
object TeslaTelemetryJson {

    /**
     * The flexible adapters are registered on boxed Boolean, Integer and Double, the types that
     * nullable Kotlin properties compile to.
     */
    private val gson: Gson =
        GsonBuilder()
            .setLenient()
            .registerTypeAdapter(Boolean::class.javaObjectType, FlexibleBooleanAdapter())
            .registerTypeAdapter(Int::class.javaObjectType, FlexibleIntAdapter())
            .registerTypeAdapter(Double::class.javaObjectType, FlexibleDoubleAdapter())
            .create()

    fun parseVehicleDetail(data: JsonElement?): TeslaVehicleDetailInfo? {
        if (data == null || data.isJsonNull) return null
        // Working on a fresh copy means normalizeUnionFields never mutates the caller's element.
        val element = normalizeElement(data)
        if (!element.isJsonObject) return null
        val root = element.asJsonObject
        normalizeUnionFields(root)
        // A Gson binding exception becomes null through runCatching.
        return runCatching { gson.fromJson(root, TeslaVehicleDetailInfo::class.java) }.getOrNull()
    }

    /** Parses a raw vehicle JSON payload; a message-only object without car state yields null. */
    fun parseVehicleDetail(payload: String): TeslaVehicleDetailInfo? {
        if (payload.isBlank()) return null
        val element = runCatching { JsonParser.parseString(payload) }.getOrNull() ?: return null
        // This check runs before key normalization, so both carState spellings are tested;
        // {"message":"x"} alone returns null.
        if (element.isJsonObject && element.asJsonObject.has("message") &&
            !element.asJsonObject.has("carState") && !element.asJsonObject.has("car_state")
        ) {
            return null
        }
        return parseVehicleDetail(element)
    }

    private fun normalizeElement(element: JsonElement): JsonElement =
        when {
            element.isJsonObject -> {
                val source = element.asJsonObject
                JsonObject().apply {
                    // If two keys normalize to the same name, such as car_state and carState, the
                    // one later in entry order replaces the earlier.
                    source.entrySet().forEach { (key, value) ->
                        add(normalizeKey(key), normalizeElement(value))
                    }
                }
            }
            element.isJsonArray -> JsonArray().apply {
                element.asJsonArray.forEach { add(normalizeElement(it)) }
            }
            else -> element.deepCopy()
        }

    /**
     * Examples: "car_state" becomes "carState", "a__b" gives parts ["a","","b"] and becomes "aB",
     * and "_x" becomes "X".
     */
    private fun normalizeKey(raw: String): String {
        if (!raw.contains('_')) return raw
        val parts = raw.split('_')
        if (parts.isEmpty()) return raw
        val builder = StringBuilder(parts.first())
        parts.drop(1).forEach { part ->
            if (part.isNotEmpty()) {
                builder.append(part[0].uppercaseChar()).append(part.substring(1))
            }
        }
        return builder.toString()
    }

    /** These fields may arrive as a plain boolean; canonicalize to object form. */
    private fun normalizeUnionFields(root: JsonObject) {
        // This runs on already camelCased keys. For example, speedLimitMode true becomes
        // {"active":true,"acitve":true}, so either SerializedName spelling binds.
        root.get("speedLimitMode")?.let { el ->
            if (el.isJsonPrimitive && el.asJsonPrimitive.isBoolean) {
                val obj = JsonObject()
                val active = el.asBoolean
                obj.addProperty("active", active)
                obj.addProperty("acitve", active)
                root.add("speedLimitMode", obj)
            }
        }
        root.get("remoteStart")?.let { el ->
            if (el.isJsonPrimitive && el.asJsonPrimitive.isBoolean) {
                val obj = JsonObject()
                val enabled = el.asBoolean
                obj.addProperty("active", enabled)
                obj.addProperty("acitve", enabled)
                // remoteStart also gets remoteStartEnabled carrying the same boolean.
                obj.addProperty("remoteStartEnabled", enabled)
                root.add("remoteStart", obj)
            }
        }
    }
}
