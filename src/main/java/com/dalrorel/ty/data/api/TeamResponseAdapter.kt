/*
 * Builds a TeamResponse from JSON whose fields may sit inside a "data" object or at the top level,
 * preferring the nested object and falling back to the top level for needs_approval.
 */
package com.dalrorel.ty.data.api

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import java.lang.reflect.Type

class TeamResponseAdapter : JsonDeserializer<TeamResponse> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): TeamResponse {
        // A null element becomes an empty object, so the result is success false with null message
        // and approval flag.
        val root = json?.asJsonObject ?: JsonObject()
        // If "data" is missing or not an object, fields are read from the root itself.
        val dataObj = root.get("data") as? JsonObject ?: root

        val success = dataObj.get("success")?.takeUnless { it.isJsonNull }?.asBoolean ?: false
        // message 为 JSON null 时取 null，否则调用 asString
        val messageElement = dataObj.get("message")
        val message = messageElement?.takeUnless { it.isJsonNull }?.asString
        // needsApproval 可以放 data 里或外面
        val needsApproval = dataObj.get("needs_approval")?.asBoolean
            ?: root.get("needs_approval")?.asBoolean

        // For example {"data":{"success":true},"needs_approval":true} yields success true, message
        // null, needsApproval true.
        return TeamResponse(success, message, needsApproval)
    }
}
