/*
 * Reads any JSON value into a non-null String and writes strings back as they are. read dispatches
 * on the peeked token: scalars become their text, and null and unhandled tokens become an empty
 * string. Arrays and objects are parsed into a tree and flattened by elementToFlexibleString,
 * which recurses into array items.
 */
package com.dalrorel.ty.data

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class FlexibleStringAdapter : TypeAdapter<String>() {

    override fun write(out: JsonWriter, value: String?) {
        // Writing keeps null as JSON null, whereas reading turns null into an empty string.
        if (value == null) {
            out.nullValue()
            return
        }
        out.value(value)
    }

    override fun read(`in`: JsonReader): String {
        return when (`in`.peek()) {
            JsonToken.NULL -> {
                `in`.nextNull()
                ""
            }

            JsonToken.STRING -> `in`.nextString()
            // Numbers keep their literal text, so 1.50 stays "1.50".
            JsonToken.NUMBER -> `in`.nextString()
            JsonToken.BOOLEAN -> `in`.nextBoolean().toString()
            JsonToken.BEGIN_ARRAY, JsonToken.BEGIN_OBJECT -> {
                try {
                    // Any exception while parsing the nested value yields an empty string.
                    elementToFlexibleString(JsonParser.parseReader(`in`))
                } catch (e: Exception) {
                    ""
                }
            }

            else -> {
                // Skipping moves the reader past the value so that later fields still line up.
                `in`.skipValue()
                ""
            }
        }
    }

    private fun elementToFlexibleString(element: JsonElement?): String {
        if (element == null || element.isJsonNull) return ""

        return when {
            element.isJsonPrimitive -> {
                val primitive = element.asJsonPrimitive
                when {
                    primitive.isString -> primitive.asString
                    primitive.isNumber -> primitive.asNumber.toString()
                    primitive.isBoolean -> primitive.asBoolean.toString()
                    else -> primitive.toString()
                }
            }

            // 数组：逐项转换并去掉空白项，多项用顿号连接
            element.isJsonArray -> {
                // Example: ["a", " ", ["b", 2]] gives the items "a", "", "b、2", keeps "a" and
                // "b、2", and returns "a、b、2".
                element.asJsonArray
                    .map(::elementToFlexibleString)
                    .map { it.trim() }
                    .filter { it.isNotBlank() }
                    .let { normalized ->
                        when {
                            normalized.isEmpty() -> ""
                            normalized.size == 1 -> normalized.first()
                            else -> normalized.joinToString("、")
                        }
                    }
            }

            element.isJsonObject -> element.toString()
            else -> ""
        }
    }
}
