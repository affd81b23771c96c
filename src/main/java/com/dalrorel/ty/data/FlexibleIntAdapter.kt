/*
 * Reads an Int leniently for Gson from numbers, booleans and strings, keeping null as null, and
 * writes a plain number or JSON null.
 */
package com.dalrorel.ty.data

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.io.IOException

/**
 * 宽松的 int 适配器，接受字符串、数字或布尔格式
 */
class FlexibleIntAdapter : TypeAdapter<Int>() {
    @Throws(IOException::class)
    override fun write(out: JsonWriter, value: Int?) {
        if (value == null) {
            out.nullValue()
        } else {
            out.value(value)
        }
    }

    @Throws(IOException::class)
    override fun read(`in`: JsonReader): Int? {
        return when (`in`.peek()) {
            JsonToken.NULL -> {
                `in`.nextNull()
                null
            }
            // nextInt throws for a non-integral number such as 2.5 instead of truncating it.
            JsonToken.NUMBER -> `in`.nextInt()
            JsonToken.BOOLEAN -> if (`in`.nextBoolean()) 1 else 0
            JsonToken.STRING -> {
                val str = `in`.nextString()
                // Integer text is tried first, then "true" in any case gives 1, and anything else,
                // e.g. "1.5" or "abc", gives 0.
                str.toIntOrNull() ?: if (str.equals("true", ignoreCase = true)) 1 else 0
            }
            else -> {
                // Arrays and objects are skipped whole, so the reader stays aligned, and the field
                // reads as null.
                `in`.skipValue()
                null
            }
        }
    }
}
