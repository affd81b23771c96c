/*
 * Converts image references between the short form the app stores and full URLs it can load, and
 * adds a server-side resize instruction when the host supports one. Paths starting with "showpic/"
 * always resolve against API_BASE_URL in both directions. optimizedImageUrl first calls
 * toAbsoluteUrl, then appends the resize query only on managed image hosts that have no processing
 * instruction yet.
 */
package com.dalrorel.ty.utils

import android.net.Uri

object MediaUrlHelper {
    private const val API_BASE_URL = "https://api.mediahost.example/"
    /**
     * If any of these appears in an absolute URL, ignoring case, optimizedImageUrl returns the URL
     * unchanged, so a second processing instruction is never appended.
     */
    private val PROCESS_MARKERS = listOf("imageView2", "imageMogr2", "x-oss-process", "vframe")

    fun toRelativeUrl(raw: String): String {
        val value = raw.trim()
        if (value.isBlank()) return ""
        // Unescapes JSON-style "\/" so that the scheme and prefix checks below match.
        val normalized = value.replace("\\/", "/")
        if (normalized.startsWith("data:")) {
            return normalized
        }
        val stripSlash = normalized.trimStart('/')
        if (isProxyImagePath(stripSlash)) {
            return "${API_BASE_URL.trimEnd('/')}/$stripSlash"
        }
        if (!normalized.startsWith("http://", true) && !normalized.startsWith("https://", true)) {
            return stripSlash
        }
        val uri = Uri.parse(normalized)
        val host = uri.host.orEmpty()
        if (isManagedImageHost(host)) {
            val path = uri.path.orEmpty().trimStart('/')
            // A blank path falls through, so the full URL is returned.
            if (path.isNotBlank()) return path
        }
        return normalized
    }

    fun toRelativeUrls(urls: List<String>): List<String> = urls.map { toRelativeUrl(it) }

    fun toAbsoluteUrl(
        raw: String,
        baseUrl: String? = null,
        fallbackBase: String? = null,
    ): String {
        val value = raw.trim()
        if (value.isBlank()) return ""
        if (value.startsWith("http://", true) || value.startsWith("https://", true)) {
            return value
        }
        // A protocol-relative value such as "//host.example/a.jpg" is given https.
        if (value.startsWith("//")) {
            return "https:$value"
        }
        val stripSlash = value.trimStart('/')
        if (isProxyImagePath(stripSlash)) {
            return "${API_BASE_URL.trimEnd('/')}/$stripSlash"
        }
        // With no usable base, the trimmed value is returned with its leading slashes kept.
        val base = when {
            !baseUrl.isNullOrBlank() -> baseUrl
            !fallbackBase.isNullOrBlank() -> fallbackBase
            else -> return value
        }
        val normalizedBase = normalizeBaseUrl(base).trimEnd('/')
        return "$normalizedBase/$stripSlash"
    }

    fun optimizedImageUrl(
        raw: String?,
        widthPx: Int? = null,
        heightPx: Int? = null,
        baseUrl: String? = null,
        fallbackBase: String? = "https://appimg.mediahost-a.example",
    ): String {
        val value = raw?.trim().orEmpty()
        if (value.isBlank()) return ""
        // Local content and file URIs are never rewritten.
        if (value.startsWith("content://") || value.startsWith("file://")) {
            return value
        }

        val absolute = toAbsoluteUrl(value, baseUrl, fallbackBase)
        if (absolute.isBlank()) return ""
        if (PROCESS_MARKERS.any { absolute.contains(it, ignoreCase = true) }) {
            return absolute
        }
        if (!supportsServerTransform(absolute)) {
            return absolute
        }

        // Sizes are clamped, so 10 becomes 40 and 5000 becomes 2048. A null size stays null and is
        // left out.
        val width = widthPx?.coerceIn(40, 2048)
        val height = heightPx?.coerceIn(40, 2048)
        if (width == null && height == null) return absolute

        // Append a server-side resize instruction to the query string
        val join = if (absolute.contains("?")) "&" else "?"
        // A width of 300 alone gives "imageView2/2/w/300". With a height of 200 as well, it gives
        // "imageView2/2/w/300/h/200".
        val process = buildString {
            append("imageView2/2")
            if (width != null) append("/w/").append(width)
            if (height != null) append("/h/").append(height)
        }
        return "$absolute$join$process"
    }

    private fun isManagedImageHost(host: String): Boolean {
        // The "appimg." prefix check also matches both hosts named explicitly.
        val normalized = host.trim().lowercase()
        if (normalized.isBlank()) return false
        return normalized == "appimg.mediahost-a.example" ||
            normalized == "appimg.mediahost-b.example" ||
            normalized.startsWith("appimg.")
    }

    private fun isProxyImagePath(path: String): Boolean {
        val normalized = path.trimStart('/').lowercase()
        return normalized.startsWith("showpic/")
    }

    private fun normalizeBaseUrl(baseUrl: String): String {
        val base = baseUrl.trim()
        if (base.startsWith("http://") || base.startsWith("https://")) return base
        return "https://$base"
    }

    private fun supportsServerTransform(url: String): Boolean {
        // A parse failure yields an empty host, which returns false. The contains checks also
        // accept hosts that merely include those names.
        val host = runCatching { Uri.parse(url).host.orEmpty().lowercase() }.getOrDefault("")
        if (host.contains("appimg.mediahost-a.example") || host.contains("appimg.mediahost-b.example")) return true
        if (host.startsWith("appimg.")) return true
        return false
    }
}
