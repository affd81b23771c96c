/*
 * Builds and parses chat message text that carries cards. A trip share is TRIP: followed by the
 * payload JSON in URL-safe, unpadded Base64. A trip invite is TRIP_INVITE: followed by a raw
 * token, and an activity is ACTIVITY: followed by an id. Every reader first calls payloadString,
 * which needs the prefix after trimming and a non-empty body. activityId also scans free text for
 * looser patterns, and summaryText turns a message into a short preview label.
 */
package com.dalrorel.ty.data

import android.util.Base64
import com.dalrorel.ty.data.api.TripPlanShareDraft
import com.dalrorel.ty.data.api.TripPlanSharePayload
import com.dalrorel.ty.data.api.TripPlanSharePlace

object ChatCardMessageCodec {

    private const val TRIP_PREFIX = "TRIP:"
    private const val TRIP_INVITE_PREFIX = "TRIP_INVITE:"
    private const val ACTIVITY_PREFIX = "ACTIVITY:"
    /**
     * Captures the first run of digits.
     */
    private val activityNumberRegex = Regex("(\\d+)")

    /**
     * Negative ids become 0, so -5 gives "ACTIVITY:0", which activityId later rejects because it
     * accepts only ids above 0.
     */
    fun activityContent(activityId: Int): String = ACTIVITY_PREFIX + activityId.coerceAtLeast(0)

    /**
     * Returns null when the trimmed payload cannot be encoded to JSON.
     */
    fun tripContent(draft: TripPlanShareDraft): String? {
        val normalized = draft.normalized()
        // 清空第 5~9 个附加字段，只保留有名称的地点，且每个地点最多 3 张图片
        val stripped = normalized.copy(
            normalized.component1(),
            normalized.component2(),
            normalized.component3(),
            normalized.component4(),
            "",
            emptyMap(),
            "",
            "",
            0.0,
            places = normalized.places
                .filter { it.name.trim().isNotEmpty() }
                .map { place ->
                    place.copy(
                        imageUrls = place.imageUrls.take(3),
                        noteImageDataUrls = place.noteImageDataUrls.take(3)
                    )
                }
        ).normalized()
        val payloadJson = stripped.toPayload().encodedJson() ?: return null
        // The URL-safe flags give a single line with - and _ in place of + and / and no '='
        // padding, which base64UrlDecode undoes.
        val encoded = base64UrlEncode(payloadJson.toByteArray(Charsets.UTF_8))
        return TRIP_PREFIX + encoded
    }

    fun tripInviteContent(token: String): String = TRIP_INVITE_PREFIX + token

    fun tripPayload(content: String): TripPlanSharePayload? {
        // Each step returns null on failure, so a malformed trip message yields null rather than
        // an exception.
        val body = payloadString(content, TRIP_PREFIX) ?: return null
        val rawBytes = base64UrlDecode(body) ?: return null
        val json = runCatching { rawBytes.toString(Charsets.UTF_8) }.getOrNull() ?: return null
        return TripPlanSharePayload.decode(json)
    }

    fun tripDraft(content: String): TripPlanShareDraft? = tripPayload(content)?.toDraft()

    fun tripInviteToken(content: String): String? = payloadString(content, TRIP_INVITE_PREFIX)

    fun activityId(content: String): Int? {
        val body = payloadString(content, ACTIVITY_PREFIX)
        // For example, "ACTIVITY: 42 " gives the body "42", which parses to 42.
        body?.trim()?.toIntOrNull()?.takeIf { it > 0 }?.let { return it }
        // If the body is not a plain number, its first digit run is used, so "ACTIVITY:id=42x"
        // gives 42.
        extractFirstNumber(body)?.takeIf { it > 0 }?.let { return it }
        val patterns = listOf(
            "ACTIVITY[:：\\s]*(\\d+)",
            "\\[活动\\](\\d+)",
            "活动[:：\\s]*(\\d+)",
            "\"aid\"\\s*:\\s*(\\d+)",
            "\"activity_id\"\\s*:\\s*(\\d+)",
            "\"aid\"\\s*:\\s*\"(\\d+)\"",
            "\"activity_id\"\\s*:\\s*\"(\\d+)\""
        )
        // These patterns search the whole original text, not just the prefixed body, so "[活动]17"
        // or a JSON field "aid":"17" also yields 17.
        for (pattern in patterns) {
            val match = Regex(pattern, RegexOption.IGNORE_CASE).find(content)
            match?.groupValues?.getOrNull(1)?.toIntOrNull()?.takeIf { it > 0 }?.let { return it }
        }
        return null
    }

    fun summaryText(content: String): String? {
        // The order matters: activityId matches loose text anywhere, so any message it accepts is
        // labelled an activity before the trip prefix is tested.
        if (tripInviteToken(content) != null) return "[行程邀请]"
        if (activityId(content) != null) return "[活动]"
        if (payloadString(content, TRIP_PREFIX) != null) return "[行程]"
        return null
    }

    fun isTripCardMessage(content: String, msgType: Int): Boolean {
        // Both the prefix and a msgType of exactly 1 are required.
        return msgType == 1 && payloadString(content, TRIP_PREFIX) != null
    }

    fun isTripInviteMessage(content: String, msgType: Int): Boolean {
        return msgType == 1 && payloadString(content, TRIP_INVITE_PREFIX) != null
    }

    private fun payloadString(content: String, prefix: String): String? {
        val trimmed = content.trim()
        if (!trimmed.startsWith(prefix)) return null
        // Whitespace after the prefix is removed, so "TRIP:   " has no body and returns null.
        return trimmed.removePrefix(prefix).trim().takeIf { it.isNotEmpty() }
    }

    private fun extractFirstNumber(value: String?): Int? {
        if (value.isNullOrBlank()) return null
        return activityNumberRegex.find(value)?.groupValues?.getOrNull(1)?.toIntOrNull()
    }

    private fun base64UrlEncode(data: ByteArray): String {
        return Base64.encodeToString(
            data,
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        )
    }

    private fun base64UrlDecode(encoded: String): ByteArray? {
        // Restores the standard alphabet and pads to a multiple of 4, so a length of 10 gets "==".
        // A length whose remainder is 1 cannot decode and yields null.
        var normalized = encoded.replace('-', '+').replace('_', '/')
        val padLength = normalized.length % 4
        if (padLength != 0) {
            normalized += "=".repeat(4 - padLength)
        }
        return runCatching {
            Base64.decode(normalized, Base64.DEFAULT)
        }.getOrNull()
    }
}
