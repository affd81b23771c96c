/*
 * Turns the "param" value of a payment response into a PaymentParam. A JSON object is read field
 * by field, and a bare JSON string is kept whole as orderInfo. Anything else, such as JSON null, a
 * number, a boolean or an array, yields null for the caller to handle.
 */
package com.dalrorel.ty.data.api

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * [PaymentParam] 反序列化器。兼容 "param" 字段返回:
 *   1. JSON 对象
 *   2. JSON 字符串 (整体存入 orderInfo)
 *   3. 其他情况返回 null，交给上层处理
 */
class PaymentParamDeserializer : JsonDeserializer<PaymentParam?> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): PaymentParam? {
        if (json == null || json.isJsonNull) return null

        // 1. JSON object
        if (json.isJsonObject) {
            val obj = json.asJsonObject
            // Absent or JSON-null keys become null fields, the "package" key maps to packageValue,
            // and orderInfo stays null for objects.
            return PaymentParam(
                appid = obj.get("appid")?.takeIf { !it.isJsonNull }?.asString,
                partnerid = obj.get("partnerid")?.takeIf { !it.isJsonNull }?.asString,
                prepayid = obj.get("prepayid")?.takeIf { !it.isJsonNull }?.asString,
                packageValue = obj.get("package")?.takeIf { !it.isJsonNull }?.asString,
                noncestr = obj.get("noncestr")?.takeIf { !it.isJsonNull }?.asString,
                timestamp = obj.get("timestamp")?.takeIf { !it.isJsonNull }?.asString,
                sign = obj.get("sign")?.takeIf { !it.isJsonNull }?.asString
            )
        }

        // 2. JSON 字符串：原样作为 orderInfo
        if (json.isJsonPrimitive && json.asJsonPrimitive.isString) {
            // For example "abc" gives PaymentParam(orderInfo = "abc") with every other field null.
            return PaymentParam(orderInfo = json.asString)
        }

        // 3. 其他形状：返回 null
        return null
    }
}
