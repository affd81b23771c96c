/*
 * Lenient Gson deserializer that turns JSON booleans, numbers and strings into a Boolean, reading
 * anything unrecognized as false.
 */
package com.dalrorel.ty.data

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import java.lang.reflect.Type

/**
 * Gson 布尔：兼容后端 true/false、"true"/"false"、1/0、"1"/"0"。
 */
class BooleanTypeAdapter : JsonDeserializer<Boolean> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Boolean {
        // Objects and arrays read false instead of throwing.
        if (!json.isJsonPrimitive) return false
        val p = json.asJsonPrimitive
        return when {
            p.isBoolean -> p.asBoolean
            // Any nonzero integer, such as 2 or -1, reads true.
            p.isNumber -> p.asInt != 0
            p.isString -> {
                val s = p.asString
                // Strings other than these, such as "yes" or "0", read false.
                s == "1" || s.equals("true", ignoreCase = true)
            }
            else -> false
        }
    }
}
