/*
 * Removes and parses a hidden [[tyapp_activity_group:N]] marker in text; strip drops every
 * occurrence, and extractTeamId returns the first positive id.
 */
package com.dalrorel.ty.data.api

/**
 * 活动专属群聊隐藏标记。
 */
object ActivityGroupChatMetadata {
    private val pattern = Regex("""\[\[tyapp_activity_group:(\d+)\]\]""")

    fun strip(raw: String?): String? {
        val cleaned = (raw ?: "").replace(pattern, "").trim()
        return cleaned.ifEmpty { null }
    }

    fun extractTeamId(texts: List<String?>): Int? {
        for (raw in texts) {
            if (raw.isNullOrBlank()) continue
            val match = pattern.find(raw) ?: continue
            val team = match.groupValues.getOrNull(1)?.toIntOrNull() ?: continue
            // Only each text's first marker is read; a zero or overflowing id skips to the next
            // text.
            if (team > 0) return team
        }
        return null
    }
}
