/*
 * Gson adapter for loosely typed flags: read accepts booleans, numbers and strings, and write
 * always emits 1 or 0, with null written as 0.
 */
package com.dalrorel.ty.data.api

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/** 将布尔值、数字 1 或字符串 "1" 读为 true，写出时使用 1/0 */
class IntToBooleanAdapter : TypeAdapter<Boolean>() {
    override fun write(out: JsonWriter, value: Boolean?) {
        out.value(if (value == true) 1L else 0L)
    }
    override fun read(input: JsonReader): Boolean {
        return when (input.peek()) {
            JsonToken.BOOLEAN -> input.nextBoolean()
            // Only exactly 1 is true; 2 or -1 read as false.
            JsonToken.NUMBER -> input.nextInt() == 1
            JsonToken.STRING -> input.nextString() == "1"
            // The null is consumed so the reader advances past it.
            JsonToken.NULL -> { input.nextNull(); false }
            else -> false
        }
    }
}
