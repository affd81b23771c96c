/*
 * Turns raw error text into a message safe to show users. isServiceBusy lowercases and trims the
 * text, then looks for any busy keyword. friendlyMessage returns the fixed busy message on a
 * match, the fallback for blank text or text over 160 characters, and the trimmed text otherwise.
 * The Throwable overload passes in the error's message.
 */
package com.dalrorel.ty.utils

/**
 * 将底层服务错误转换为“对用户友好”的提示。
 * 目标：不向普通用户暴露 token/key/上游渠道等敏感或技术细节。
 */
object AiFriendlyErrorHelper {
    const val BUSY_MESSAGE = "服务繁忙，请稍后再试"

    /**
     * These entries are matched as substrings, so short ones such as "401" or "token" also match
     * inside longer words or numbers.
     */
    private val busyKeywords = listOf(
        "access denied",
        "invalid user",
        "forbidden",
        "401",
        "403",
        "429",
        "quota",
        "rate limit",
        "no available channels",
        "service unavailable",
        "internal server error",
        "server error",
        "gateway timeout",
        "timed out",
        "timeout",
        "token",
        "api key",
        "服务繁忙",
        "服务不可用",
        "请求超时",
        "连接超时",
        "无可用通道",
        "无效用户",
        "访问被拒绝",
        "额度不足",
        "配额不足",
    )

    fun isServiceBusy(raw: String?): Boolean {
        val text = raw?.lowercase()?.trim().orEmpty()
        if (text.isEmpty()) return false
        return busyKeywords.any { text.contains(it) }
    }

    fun friendlyMessage(raw: String?, fallback: String = BUSY_MESSAGE): String {
        val text = raw?.trim().orEmpty()
        if (text.isEmpty()) return fallback
        // A keyword match returns BUSY_MESSAGE even if the caller passed a different fallback; for
        // example, "HTTP 429 Too Many Requests" gives BUSY_MESSAGE.
        if (isServiceBusy(text)) return BUSY_MESSAGE
        return if (text.length > 160) fallback else text
    }

    fun friendlyMessage(error: Throwable?, fallback: String = BUSY_MESSAGE): String {
        return friendlyMessage(error?.message, fallback)
    }
}
