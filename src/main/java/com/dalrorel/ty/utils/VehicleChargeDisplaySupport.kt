/*
 * Turns raw charging values from a backend (charge state, session status, charger type, schedule
 * mode, port latch and fast-charger type) into Chinese display labels, and formats backend times
 * and durations. Most mappers trim the input and return text that already holds a CJK ideograph
 * unchanged. They then lowercase it and test substrings in a fixed order, so earlier branches win
 * on overlap. Unmatched text containing letters gets a placeholder label, while non-letter text is
 * echoed back. Event-time and duration formatting both parse strings through
 * parseChargeBackendDate.
 */
package com.dalrorel.ty.utils

import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale

fun displayChargeStateText(value: String?): String {
    val raw = value?.trim().orEmpty()
    if (raw.isEmpty()) return ""
    // A CJK ideograph means the text is already localized, so it is shown as is.
    if (raw.any { it.isChineseCharacter() }) return raw

    return when (normalizedChargeToken(raw)) {
        "scheduled" -> "等待计划充电"
        "preconditioning" -> "电池预热中"
        "fastcharging" -> "快速充电中"
        "charging" -> "充电中"
        "ready" -> "准备充电"
        "starting" -> "开始充电"
        "stopped" -> "已停止"
        "complete" -> "充电完成"
        "disconnected" -> "未连接"
        "nopower" -> "未供电"
        else -> if (raw.any { it.isLetter() }) "充电状态同步中" else raw
    }
}

fun displayChargeStateText(preferred: String?, fallback: String?): String {
    // The sequence is lazy, so fallback is only mapped when preferred yields a blank label; both
    // blank gives "".
    return sequenceOf(preferred, fallback)
        .map(::displayChargeStateText)
        .firstOrNull { it.isNotBlank() }
        .orEmpty()
}

fun displayChargeSessionStateText(chargeState: String?, status: String?): String {
    val chargeStateText = displayChargeStateText(chargeState)
    // The session status is consulted only when the charge state gives nothing specific: blank, or
    // the syncing placeholder.
    val useStatus = chargeStateText.isBlank() || chargeStateText == "充电状态同步中"
    val statusToken = status?.trim()?.replace("_", "")?.replace(" ", "")?.lowercase(Locale.US).orEmpty()
    return when {
        !useStatus -> chargeStateText
        statusToken == "active" || statusToken == "running" || statusToken == "started" || statusToken == "charging" || statusToken == "starting" ->
            if (chargeStateText.isBlank()) "充电中" else chargeStateText
        statusToken == "completed" || statusToken == "complete" || statusToken == "done" || statusToken == "finished" || statusToken == "ended" -> "已完成"
        statusToken == "failed" || statusToken == "error" || statusToken == "aborted" || statusToken == "cancelled" || statusToken == "canceled" -> "已中断"
        statusToken == "stopped" || statusToken == "paused" -> "已停止"
        // An unrecognized status falls back to the charge-state text, which here can only be the
        // syncing placeholder.
        chargeStateText.isNotBlank() -> chargeStateText
        statusToken.isBlank() -> ""
        else -> "状态待同步"
    }
}

fun displayChargeTypeText(value: String?): String {
    val raw = value?.trim().orEmpty()
    if (raw.isEmpty()) return "未知类型"
    if (raw.any { it.isChineseCharacter() }) return raw

    // Hyphens and spaces become underscores so "DC-Fast" and "dc fast" both match "dc_fast"; DC
    // patterns are tested before AC ones.
    val lower = raw.replace("-", "_").replace(" ", "_").lowercase(Locale.US)
    return when {
        lower.contains("dc_fast") || lower.contains("supercharger") || lower.contains("supercharging") || lower == "dc" -> "直流快充"
        lower.contains("ac_fast") || lower.contains("destination") || lower.contains("public_ac") || lower.contains("publicac") -> "交流快充"
        lower.contains("ac_slow") || lower.contains("home") || lower.contains("wall_connector") || lower.contains("mobile_connector") || lower.contains("portable") -> "交流慢充"
        raw.any { it.isLetter() } -> "充电类型待确认"
        else -> raw
    }
}

fun displayChargeScheduleModeText(value: String?): String {
    val raw = value?.trim().orEmpty()
    if (raw.isEmpty()) return "未设置"
    if (raw.any { it.isChineseCharacter() }) return raw

    val lower = raw.lowercase(Locale.US)
    return when {
        // "start" is tested before "off"/"none", so a value containing both maps to the start
        // label.
        lower.contains("start") -> "按计划开始充电"
        lower.contains("departure") -> "按计划出发"
        lower.contains("off") || lower.contains("disabled") || lower.contains("none") -> "未设置"
        raw.any { it.isLetter() } -> "计划充电已开启"
        else -> raw
    }
}

fun displayChargePortStatusText(isDoorOpen: Boolean?, latch: String?): String {
    val latchText = latch?.trim().orEmpty()
    if (latchText.any { it.isChineseCharacter() }) return latchText

    val latchToken = latchText.lowercase(Locale.US)
    return when {
        // Checked first because "disengaged" and "unlocked" contain the lock words
        latchToken.contains("open") || latchToken.contains("disengaged") || latchToken.contains("unlock") -> "已打开"
        latchToken.contains("engaged") || latchToken.contains("locked") || latchToken.contains("latched") || latchToken.contains("close") -> "已锁止"
        // Latch text is present but unrecognized, so the door flag decides, and a null flag reads
        // as closed.
        latchToken.isNotEmpty() -> if (isDoorOpen == true) "已打开" else "已关闭"
        isDoorOpen == true -> "已打开"
        isDoorOpen == false -> "已关闭"
        else -> "状态未知"
    }
}

fun displayChargeFastTypeText(value: String?): String {
    val raw = value?.trim().orEmpty()
    if (raw.isEmpty()) return "未识别"
    if (raw.any { it.isChineseCharacter() }) return raw

    val lower = raw.lowercase(Locale.US)
    return when {
        // Tested before "dc" so a supercharger value gets its own label rather than the generic DC
        // one.
        lower.contains("supercharger") -> "特斯拉超充"
        lower.contains("dc") -> "直流快充"
        lower.contains("ac") -> "交流充电"
        else -> raw
    }
}

fun formatChargeEventTime(value: String?): String {
    if (value.isNullOrBlank()) return "--"
    // Unparseable input is returned verbatim instead of a placeholder.
    val parsed = parseChargeBackendDate(value) ?: return value.orEmpty()
    return SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(parsed)
}

fun formatChargeDuration(
    startedAt: String?,
    endedAt: String?,
    lastSampleAt: String?,
    isActive: Boolean,
): String {
    val start = parseChargeBackendDate(startedAt) ?: return if (isActive) "进行中" else "--"
    // lastSampleAt is used only when endedAt is null; a non-null but unparseable endedAt is not
    // retried with it. An active session without an end runs to now.
    val end = parseChargeBackendDate(endedAt ?: lastSampleAt) ?: if (isActive) Date() else null
    if (end == null) return if (isActive) "进行中" else "--"
    // Negative spans from clock skew clamp to 0. Example: 10:00:00 to 11:05:30 is 3930 s, shown as
    // 1 hour 5 minutes.
    val seconds = ((end.time - start.time) / 1000L).coerceAtLeast(0L).toInt()
    return formatDurationSeconds(seconds)
}

fun formatDurationSeconds(seconds: Int): String {
    // Example: 45 gives hours 0 and minutes 0, so "45秒"; 3930 gives "1小时5分", and leftover seconds
    // are dropped once minutes exist.
    if (seconds <= 0) return "刚开始"
    val hours = seconds / 3600
    val minutes = (seconds % 3600) / 60
    return when {
        hours > 0 -> "${hours}小时${minutes}分"
        minutes > 0 -> "${minutes}分"
        else -> "${seconds}秒"
    }
}

fun formatScheduledTimestamp(timestamp: Long?): String {
    if (timestamp == null || timestamp <= 0L) return "未设置"
    // The timestamp is in seconds and is scaled to milliseconds for Date.
    return SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(timestamp * 1000L))
}

/**
 * Underscores and spaces are removed first, so "Charging_Stopped" becomes "chargingstopped".
 */
private fun normalizedChargeToken(value: String): String {
    val raw = value.trim()
        .replace("_", "")
        .replace(" ", "")
        .lowercase(Locale.US)

    // A "DetailedChargeState" prefix is stripped and the rest normalized again, so
    // "DetailedChargeState_Charging" yields "charging".
    if (raw.contains("detailedchargestate")) {
        return normalizedChargeToken(raw.replace("detailedchargestate", ""))
    }

    // Order matters: terminal states precede "charging", and "supercharging"/"fast" precede plain
    // "charging" because they contain it.
    return when {
        raw.contains("nopower") -> "nopower"
        raw.contains("disconnected") -> "disconnected"
        raw.contains("complete") -> "complete"
        raw.contains("stopped") -> "stopped"
        raw.contains("starting") -> "starting"
        raw.contains("scheduled") -> "scheduled"
        raw.contains("preconditioning") -> "preconditioning"
        raw.contains("supercharging") || raw.contains("fast") -> "fastcharging"
        raw.contains("ready") -> "ready"
        raw.contains("charging") -> "charging"
        else -> raw
    }
}

fun parseChargeBackendDate(value: String?): Date? {
    if (value.isNullOrBlank()) return null
    // ISO instants first: the lenient date-only pattern would otherwise accept their prefix and drop the time
    runCatching { Date.from(Instant.parse(value)) }.getOrNull()?.let { return it }
    // Both patterns parse in the default time zone. The full pattern comes first because
    // SimpleDateFormat.parse ignores trailing text after a match.
    val formats = listOf(
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US),
        SimpleDateFormat("yyyy-MM-dd", Locale.US),
    )
    for (format in formats) {
        // ParseException is swallowed by runCatching so the next pattern is tried.
        val parsed = runCatching { format.parse(value) }.getOrNull()
        if (parsed != null) return parsed
    }
    return null
}

private fun Char.isChineseCharacter(): Boolean {
    // Only the base CJK Unified Ideographs block counts; extension blocks and CJK punctuation do
    // not.
    return Character.UnicodeBlock.of(this) == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
}
