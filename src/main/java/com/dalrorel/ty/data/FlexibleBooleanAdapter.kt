/*
 * Reads booleans leniently for Gson from numbers, strings and booleans, keeping null as null, and
 * writes them back as plain true or false, so a 1 that is read in is written out as true.
 */
package com.dalrorel.ty.data

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.io.IOException

/**
 * 宽松的 boolean 适配器，接受 0/1、true/false、"1"/"0"、"true"/"false" 格式
 */
class FlexibleBooleanAdapter : TypeAdapter<Boolean>() {
    @Throws(IOException::class)
    override fun write(out: JsonWriter, value: Boolean?) {
        if (value == null) {
            out.nullValue()
        } else {
            out.value(value)
        }
    }

    @Throws(IOException::class)
    override fun read(`in`: JsonReader): Boolean? {
        return when (`in`.peek()) {
            JsonToken.NULL -> {
                `in`.nextNull()
                null
            }
            JsonToken.BOOLEAN -> `in`.nextBoolean()
            // Any nonzero integer is true, e.g. 2 gives true and 0 gives false.
            JsonToken.NUMBER -> `in`.nextInt() != 0
            JsonToken.STRING -> {
                val str = `in`.nextString()
                // Only "1" and "true" in any case are true, while "0", "yes" and "2" all give
                // false.
                str == "1" || str.equals("true", ignoreCase = true)
            }
            else -> {
                // skipValue consumes a whole array or object, so the reader moves on to the next
                // value and the field reads as null.
                `in`.skipValue()
                null
            }
        }
    }
}
