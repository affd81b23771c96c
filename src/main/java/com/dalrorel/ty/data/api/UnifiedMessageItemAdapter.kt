/*
 * Turns one message-list JSON object into a UnifiedMessageItem while accepting several spellings
 * of each field and loosely typed values. For each field, deserialize passes an ordered list of
 * candidate keys to a private JsonObject reader, which returns the first usable value or a
 * fallback. The two long readers share parseLong, which also accepts numeric text and two
 * date-time text formats.
 */
package com.dalrorel.ty.data.api

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 兼容后端字段命名差异与不同接口结构的消息项反序列化。
 */
class UnifiedMessageItemAdapter : JsonDeserializer<UnifiedMessageItem> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): UnifiedMessageItem {
        // A null element becomes an empty object, so every field takes its fallback; a non-object
        // element makes asJsonObject throw.
        val obj = json?.asJsonObject ?: JsonObject()

        val id = obj.stringValue("id")
        // Keys are tried left to right, so when both item_type and type are present, item_type
        // wins.
        val itemType = obj.stringValue("item_type", "itemType", "type")
        val name = obj.stringValue("name", "to_uname", "toUname")
        // Missing, null and whitespace-only avatars all become null.
        val avatar = obj.stringValue("avatar", "to_avatar", "toAvatar").ifBlank { null }
        val lastMessage = obj.stringValue("last_message", "lastMessage", "content")
        // Accepts epoch numbers or date-time text via parseLong; no usable key gives 0.
        val lastMessageTime = obj.longValue("last_message_time", "lastMessageTime", "mtime_timestamp", "mtime")
        val unreadCount = obj.intValue("unread_count", "unreadCount", "unread_num")
        val isPinned = obj.boolValue("is_pinned", "isPin", "is_pin")
        val pinOrder = obj.intValue("pin_order", "pinOrder")
        val isOnline = obj.boolValue("is_online", "isOnline")
        val aiAvatarId = obj.longOrNull("ai_avatar_id", "aiAvatarId")
        val conversationId = obj.stringValue("conversation_id", "conversationId").ifBlank { null }
        val sessionId = obj.longOrNull("session_id", "sessionId")
        val toUid = obj.longOrNull("to_uid", "toUid")
        val teamId = obj.longOrNull("team_id", "teamId")
        val memberCount = obj.intOrNull("member_count", "memberCount")

        return UnifiedMessageItem(
            id = id,
            itemType = itemType,
            name = name,
            avatar = avatar,
            lastMessage = lastMessage,
            lastMessageTime = lastMessageTime,
            unreadCount = unreadCount,
            isPinned = isPinned,
            pinOrder = pinOrder,
            isOnline = isOnline,
            aiAvatarId = aiAvatarId,
            conversationId = conversationId,
            sessionId = sessionId,
            toUid = toUid,
            teamId = teamId,
            memberCount = memberCount
        )
    }

    private fun JsonObject.stringValue(vararg keys: String): String {
        for (key in keys) {
            val e = get(key) ?: continue
            if (e.isJsonNull || !e.isJsonPrimitive) continue
            val p = e.asJsonPrimitive
            return when {
                p.isString -> p.asString
                p.isNumber -> p.asNumber.toString()
                p.isBoolean -> if (p.asBoolean) "1" else "0"
                else -> continue
            }
        }
        // Returns an empty string, not null, on a miss; callers use ifBlank where null is wanted.
        return ""
    }

    private fun JsonObject.intValue(vararg keys: String): Int = intOrNull(*keys) ?: 0

    private fun JsonObject.intOrNull(vararg keys: String): Int? {
        for (key in keys) {
            val e = get(key) ?: continue
            if (e.isJsonNull || !e.isJsonPrimitive) continue
            val p = e.asJsonPrimitive
            return when {
                // Fractions are truncated toward zero, so 3.9 gives 3.
                p.isNumber -> p.asNumber.toInt()
                p.isBoolean -> if (p.asBoolean) 1 else 0
                // Non-numeric text such as "abc" ends the search with null instead of trying later
                // keys.
                p.isString -> p.asString.toIntOrNull()
                else -> continue
            }
        }
        return null
    }

    private fun JsonObject.boolValue(vararg keys: String): Boolean {
        for (key in keys) {
            val e = get(key) ?: continue
            if (e.isJsonNull || !e.isJsonPrimitive) continue
            val p = e.asJsonPrimitive
            return when {
                p.isBoolean -> p.asBoolean
                // True only when the value truncates to 1, so 2 gives false.
                p.isNumber -> p.asNumber.toInt() == 1
                p.isString -> {
                    val v = p.asString.trim()
                    when {
                        // Text is trimmed and compared ignoring case; other text such as "yes"
                        // moves on to the next key, and no match at all gives false.
                        v == "1" || v.equals("true", true) -> true
                        v == "0" || v.equals("false", true) -> false
                        else -> continue
                    }
                }
                else -> continue
            }
        }
        return false
    }

    private fun JsonObject.longOrNull(vararg keys: String): Long? {
        for (key in keys) {
            val e = get(key) ?: continue
            // Unlike intOrNull, unparseable text or a non-primitive moves on to the next key
            // instead of stopping.
            if (e.isJsonNull) continue
            val parsed = parseLong(e)
            if (parsed != null) return parsed
        }
        return null
    }

    private fun JsonObject.longValue(vararg keys: String): Long {
        for (key in keys) {
            val e = get(key) ?: continue
            if (e.isJsonNull) continue
            val parsed = parseLong(e)
            if (parsed != null) return parsed
        }
        return 0L
    }

    private fun parseLong(e: JsonElement): Long? {
        if (!e.isJsonPrimitive) return null
        val p = e.asJsonPrimitive
        return when {
            p.isNumber -> p.asNumber.toLong()
            p.isString -> {
                val raw = p.asString.trim()
                // Whole-number text like "42" returns 42; anything else falls through to the date
                // formats.
                raw.toLongOrNull() ?: run {
                    // The seconds format goes first; text without seconds fails it and is retried
                    // with the minute format.
                    val fmts = listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm")
                    var ts: Long? = null
                    for (f in fmts) {
                        try {
                            // Uses the JVM's default locale and time zone, so the same text can
                            // give different timestamps on differently configured machines.
                            val d = SimpleDateFormat(f, Locale.getDefault()).parse(raw)
                            // Milliseconds are divided by 1000, truncating to epoch seconds.
                            if (d != null) { ts = d.time / 1000; break }
                        } catch (_: Exception) {}
                    }
                    ts
                }
            }
            else -> null
        }
    }
}
