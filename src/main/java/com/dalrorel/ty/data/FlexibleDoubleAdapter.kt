/*
 * Reads a Double leniently for Gson. Numbers pass through, strings are parsed, booleans become 1.0
 * or 0.0, and null stays null; writing emits a plain number or JSON null.
 */
package com.dalrorel.ty.data

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.io.IOException

/**
 * 宽松的 double 适配器，接受字符串、数字或布尔格式
 */
class FlexibleDoubleAdapter : TypeAdapter<Double>() {
    @Throws(IOException::class)
    override fun write(out: JsonWriter, value: Double?) {
        if (value == null) {
            out.nullValue()
        } else {
            out.value(value)
        }
    }

    @Throws(IOException::class)
    override fun read(`in`: JsonReader): Double? {
        return when (`in`.peek()) {
            JsonToken.NULL -> {
                `in`.nextNull()
                null
            }
            JsonToken.NUMBER -> `in`.nextDouble()
            JsonToken.STRING -> {
                val str = `in`.nextString()
                // Text that cannot be parsed falls back to 0.0 rather than null, e.g. "3.5" gives
                // 3.5, but "abc" or "" gives 0.0.
                str.toDoubleOrNull() ?: 0.0
            }
            JsonToken.BOOLEAN -> if (`in`.nextBoolean()) 1.0 else 0.0
            else -> {
                // Arrays and objects are skipped whole, so the reader stays aligned, and the field
                // reads as null.
                `in`.skipValue()
                null
            }
        }
    }
}
