/*
 * Builds display data for an activity spec from explicit fields plus whatever is encoded in the
 * spec's name. parse turns the name into a ParsedSpec: a JSON payload after a metadata prefix or
 * as a bare object, an itinerary prefix followed by a note, or otherwise plain text taken as a
 * ticket title. displayInfo then prefers each explicit argument and uses the parsed value only as
 * a fallback. Dates come from a positive seconds value or, failing that, from date text reshaped
 * according to the requested style.
 */
package com.dalrorel.ty.data.api

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

object ActivitySpecCodec {
    /**
     * parse checks this metadata prefix (through decodePayload) before it checks the itinerary
     * prefix.
     */
    private const val METADATA_PREFIX = "__acv_spec__:"
    private const val ITINERARY_PREFIX = "__trip_spec__:"

    fun displayInfo(
        rawKind: String?,
        rawName: String,
        rawNote: String?,
        date: Int?,
        dateText: String?,
        limitNum: Int?,
        minJoinCount: Int?,
        perUserLimit: Int?
    ): ActivitySpecDisplayInfo {
        val parsed = parse(rawName)
        // A null or unrecognised rawKind falls back to the kind parsed from the name. For example,
        // rawKind "x" with a name starting with the itinerary prefix gives ITINERARY.
        val kind = normalizedKind(rawKind) ?: parsed.kind
        val trimmedName = rawName.trim()
        val trimmedNote = rawNote.orEmpty().trim()
        // Negative counts are clamped to 0. A null count takes the parsed value, which is 0 when
        // the name has no payload. So limitNum -3 gives 0, and limitNum null with a payload
        // totalLimit of 20 gives 20.
        val meta = ActivitySpecMeta(
            minJoinCount = minJoinCount?.coerceAtLeast(0) ?: parsed.meta.minJoinCount,
            totalLimit = limitNum?.coerceAtLeast(0) ?: parsed.meta.totalLimit,
            perUserLimit = perUserLimit?.coerceAtLeast(0) ?: parsed.meta.perUserLimit
        )

        val fullDateText = formattedDateText(date = date, dateText = dateText, style = DateStyle.FULL)
        val monthDayText = formattedDateText(date = date, dateText = dateText, style = DateStyle.MONTH_DAY)
        // An itinerary uses the short date as its title and the note as its subtitle. A ticket
        // uses the parsed title and the full date, and always clears the note.
        return when (kind) {
            ActivitySpecKind.ITINERARY -> ActivitySpecDisplayInfo(
                kind = ActivitySpecKind.ITINERARY,
                title = monthDayText.ifEmpty { "待定日期" },
                subtitle = trimmedNote.ifEmpty { parsed.note },
                rawName = trimmedName.ifEmpty { parsed.rawName },
                note = trimmedNote.ifEmpty { parsed.note },
                meta = meta
            )
            ActivitySpecKind.TICKET -> ActivitySpecDisplayInfo(
                kind = ActivitySpecKind.TICKET,
                title = parsed.title.ifEmpty { "单人票" },
                subtitle = fullDateText,
                rawName = trimmedName.ifEmpty { parsed.rawName },
                note = "",
                meta = meta
            )
        }
    }

    private enum class DateStyle {
        FULL,
        MONTH_DAY
    }

    private data class DecodedPayload(
        val kind: ActivitySpecKind,
        val title: String,
        val note: String,
        val meta: ActivitySpecMeta
    )

    private data class ParsedSpec(
        val kind: ActivitySpecKind,
        val title: String,
        val note: String,
        val rawName: String,
        val meta: ActivitySpecMeta
    )

    /**
     * The order matters: a JSON payload is tried first, then the itinerary prefix, and anything
     * else becomes a ticket titled with the whole trimmed name. For a payload, rawName is set to
     * the payload's title, not to the raw text.
     */
    private fun parse(rawName: String): ParsedSpec {
        val trimmed = rawName.trim()
        val payload = decodePayload(trimmed)
        if (payload != null) {
            return ParsedSpec(
                kind = payload.kind,
                title = payload.title,
                note = payload.note,
                rawName = payload.title,
                meta = payload.meta
            )
        }
        if (trimmed.startsWith(ITINERARY_PREFIX)) {
            val note = trimmed.removePrefix(ITINERARY_PREFIX).trim()
            return ParsedSpec(
                kind = ActivitySpecKind.ITINERARY,
                title = "",
                note = note,
                rawName = trimmed,
                meta = ActivitySpecMeta()
            )
        }
        return ParsedSpec(
            kind = ActivitySpecKind.TICKET,
            title = trimmed,
            note = "",
            rawName = trimmed,
            meta = ActivitySpecMeta()
        )
    }
    private fun decodePayload(rawText: String): DecodedPayload? {
        val jsonText = when {
            rawText.startsWith(METADATA_PREFIX) -> rawText.removePrefix(METADATA_PREFIX)
            // Any brace-wrapped name is also tried as JSON. If it fails to parse, the result is
            // null and parse treats the name as plain text.
            rawText.startsWith("{") && rawText.endsWith("}") -> rawText
            else -> null
        } ?: return null

        return try {
            val json = JSONObject(jsonText)
            // "kind" takes precedence over "type". Any value other than the itinerary aliases,
            // including a missing one, becomes TICKET.
            val normalizedKind = json.optString("kind", json.optString("type", ""))
                .lowercase(Locale.getDefault())
                .let { value ->
                    when (value) {
                        "trip", "itinerary", "i" -> ActivitySpecKind.ITINERARY
                        else -> ActivitySpecKind.TICKET
                    }
                }
            DecodedPayload(
                kind = normalizedKind,
                title = firstNonEmpty(json, "title", "name").trim(),
                note = firstNonEmpty(json, "note", "remark", "desc").trim(),
                meta = ActivitySpecMeta(
                    minJoinCount = firstInt(json, "minJoinCount", "min_join_count", "startNum", "start_num", "groupMin", "group_min"),
                    totalLimit = firstInt(json, "totalLimit", "total_limit", "limitNum", "limit_num"),
                    perUserLimit = firstInt(json, "perUserLimit", "per_user_limit", "limitNumP", "limit_num_p")
                )
            )
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Keys are tried in order, and the first one with non-blank trimmed text wins; if none has
     * any, the result is "".
     */
    private fun firstNonEmpty(json: JSONObject, vararg keys: String): String {
        for (key in keys) {
            val value = json.optString(key, "").trim()
            if (value.isNotEmpty()) return value
        }
        return ""
    }

    /**
     * Numbers are truncated by toInt, so 2.9 gives 2. Strings must be plain integers: "5" gives 5,
     * while "5.0" is skipped and the next key is tried. If no key yields a value, the result is 0.
     */
    private fun firstInt(json: JSONObject, vararg keys: String): Int {
        for (key in keys) {
            if (!json.has(key)) continue
            when (val value = json.opt(key)) {
                is Number -> return value.toInt()
                is String -> value.toIntOrNull()?.let { return it }
            }
        }
        return 0
    }

    /**
     * Uses the same itinerary aliases as the payload, plus explicit ticket aliases. Anything else
     * returns null so that displayInfo falls back to the parsed kind.
     */
    private fun normalizedKind(raw: String?): ActivitySpecKind? {
        return when (raw.orEmpty().trim().lowercase(Locale.getDefault())) {
            "trip", "itinerary", "i" -> ActivitySpecKind.ITINERARY
            "ticket", "t" -> ActivitySpecKind.TICKET
            else -> null
        }
    }

    private fun formattedDateText(date: Int?, dateText: String?, style: DateStyle): String {
        // A positive date is taken as seconds and multiplied by 1000 to get milliseconds. A value
        // of 0, a negative value or null falls through to dateText.
        if ((date ?: 0) > 0) {
            val pattern = if (style == DateStyle.MONTH_DAY) "MM.dd" else "yyyy-MM-dd HH:mm"
            return SimpleDateFormat(pattern, Locale.CHINA).apply {
                timeZone = TimeZone.getDefault()
            }.format(date!!.toLong() * 1000L)
        }

        val raw = dateText.orEmpty().trim()
        // FULL style returns the trimmed text unchanged; only MONTH_DAY is reformatted.
        if (raw.isEmpty() || style == DateStyle.FULL) return raw

        val patterns = listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd")
        val sourceFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).apply {
            timeZone = TimeZone.getDefault()
        }
        val targetFormat = SimpleDateFormat("MM.dd", Locale.CHINA).apply {
            timeZone = TimeZone.getDefault()
        }

        // Patterns are tried from most to least precise. Text with only a day part fails the first
        // two and matches the last one. A ParseException is caught, and a null parse result moves
        // on to the next pattern.
        for (pattern in patterns) {
            try {
                sourceFormat.applyPattern(pattern)
                return targetFormat.format(sourceFormat.parse(raw) ?: continue)
            } catch (_: Exception) {
            }
        }

        // If no pattern matches, the trimmed original text is shown as it is.
        return raw
    }
}
