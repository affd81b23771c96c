/*
 * Turns a user-supplied URL, ID or scheme into something Android can open. openUnifiedExternalUrl
 * either hands a URL to WebViewActivity or fires a VIEW intent. openUnifiedExternalApp resolves a
 * target, builds an ordered list of candidate URIs and tries each until startActivity succeeds. A
 * bare ID expands into per-target templates. An http(s) link is mined for an item or SKU ID, which
 * goes back through those templates, and the original link is appended last. Any other scheme
 * passes through untouched.
 */
package com.dalrorel.ty.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.dalrorel.ty.ui.common.WebViewActivity

fun openUnifiedExternalUrl(
    context: Context,
    url: String?,
    inApp: Boolean,
    title: String? = null
): Boolean {
    // Null or whitespace-only input returns false before anything is launched.
    val cleanUrl = url.orEmpty().trim()
    if (cleanUrl.isBlank()) return false

    if (inApp) {
        WebViewActivity.start(
            context = context,
            url = cleanUrl,
            title = title?.takeIf { it.isNotBlank() } ?: "详情"
        )
        return true
    }

    // False here means the string failed to parse or no activity accepted the intent.
    return startExternalUri(context, cleanUrl)
}

fun openUnifiedExternalApp(
    context: Context,
    targetType: String?,
    payload: String?
): Boolean {
    // A null or unknown targetType yields false without trying any URI.
    val target = UnifiedExternalAppTarget.fromRaw(targetType) ?: return false
    val cleanPayload = payload.orEmpty().trim()
    if (cleanPayload.isBlank()) return false

    val candidates = unifiedExternalAppUrlCandidates(target, cleanPayload)
    // App schemes are tried before falling back to web URLs.
    (candidates.filterNot { it.isHttpUrl() } + candidates.filter { it.isHttpUrl() }).forEach { candidate ->
        if (startExternalUri(context, candidate)) return true
    }

    // Reached only when every candidate failed to start, which includes an empty candidate list.
    return false
}

fun unifiedExternalAppUrlCandidates(
    target: UnifiedExternalAppTarget,
    payload: String
): List<String> {
    val cleanPayload = payload.trim()
    if (cleanPayload.isBlank()) return emptyList()

    // A payload with no scheme, e.g. "12345", is treated as a raw ID and expanded through the
    // templates below.
    val uri = runCatching { Uri.parse(cleanPayload) }.getOrNull()
    if (uri == null || uri.scheme.isNullOrBlank()) {
        val fromId = when (target) {
            UnifiedExternalAppTarget.XIAOHONGSHU -> listOf(
                "xhsdiscover://user/$cleanPayload",
                "xhsdiscover://item/user?user_id=$cleanPayload",
                "xhslink://user/profile/$cleanPayload",
                "https://www.xiaohongshu.com/user/profile/$cleanPayload"
            )
            UnifiedExternalAppTarget.DOUYIN -> listOf(
                "snssdk1128://user/profile/$cleanPayload",
                "https://www.douyin.com/user/$cleanPayload"
            )
            UnifiedExternalAppTarget.TAOBAO -> {
                // Decoding lets a percent-encoded ID be inserted as plain text. The h5 URLs are
                // then encoded once so each survives as a single query value inside the
                // tbopen/taobao schemes.
                val decoded = Uri.decode(cleanPayload)
                val h5Url = "https://h5.m.taobao.com/awp/core/detail.htm?id=$decoded"
                val liveUrl = "https://a.m.taobao.com/i$decoded.htm"
                val encodedAny = Uri.encode(h5Url)
                val encodedLive = Uri.encode(liveUrl)
                listOf(
                    "tbopen://m.taobao.com/tbopen/index.html?source=auto&action=ali.open.nav&module=h5&bootImage=0&h5Url=$encodedAny",
                    "tbopen://m.taobao.com/tbopen/index.html?source=auto&action=ali.open.nav&module=h5&bootImage=0&h5Url=$encodedLive",
                    "taobao://m.taobao.com/tbopen/index.html?source=auto&action=ali.open.nav&module=h5&bootImage=0&h5Url=$encodedAny",
                    "taobao://m.taobao.com/tbopen/index.html?source=auto&action=ali.open.nav&module=h5&bootImage=0&h5Url=$encodedLive",
                    "taobao://item.taobao.com/item.htm?id=$decoded",
                    h5Url,
                    liveUrl
                )
            }
            UnifiedExternalAppTarget.JD -> {
                val decoded = Uri.decode(cleanPayload)
                val router = Uri.encode(
                    """{"category":"jump","des":"productDetail","skuId":"$decoded"}"""
                )
                listOf(
                    "openapp.jdmobile://virtual?params=$router",
                    "openApp.jdMobile://virtual?params=$router",
                    "https://item.jd.com/$decoded.html"
                )
            }
        }
        return fromId
    }

    // Any non-http scheme, such as an app deep link, is returned as the only candidate.
    if (!cleanPayload.isHttpUrl()) {
        return listOf(cleanPayload)
    }

    return unifiedExternalAppUrlCandidates(target, uri)
        .ifEmpty { listOf(cleanPayload) }
        .distinct()
}

private fun unifiedExternalAppUrlCandidates(
    target: UnifiedExternalAppTarget,
    uri: Uri
): List<String> {
    val originalUrl = uri.toString()
    return when (target) {
        UnifiedExternalAppTarget.XIAOHONGSHU -> listOf(originalUrl)
        UnifiedExternalAppTarget.DOUYIN -> listOf(originalUrl)
        UnifiedExternalAppTarget.TAOBAO -> {
            // The "id" query parameter wins; otherwise a path segment like "i42.htm" gives "42".
            val itemId = uri.getQueryParameter("id") ?: uri.firstNumericPathComponent()
            if (!itemId.isNullOrBlank()) {
                // The ID goes through the public overload, so its templates come before the extra
                // h5 and original-link fallbacks.
                unifiedExternalAppUrlCandidates(target, itemId) + listOf(
                    "https://h5.m.taobao.com/awp/core/detail.htm?id=$itemId",
                    originalUrl
                )
            } else {
                listOf(originalUrl)
            }
        }
        UnifiedExternalAppTarget.JD -> {
            val skuId = uri.jdSkuId()
            if (!skuId.isNullOrBlank()) {
                unifiedExternalAppUrlCandidates(target, skuId) + originalUrl
            } else {
                listOf(originalUrl)
            }
        }
    }
}

private fun startExternalUri(context: Context, uriString: String): Boolean {
    val uri = runCatching { Uri.parse(uriString) }.getOrNull() ?: return false
    val intent = Intent(Intent.ACTION_VIEW, uri).apply {
        // NEW_TASK allows starting from a Context that is not an Activity.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    // Any exception from startActivity, such as having no handler for the URI, becomes false, so
    // the caller moves on to the next candidate.
    return runCatching {
        context.startActivity(intent)
        true
    }.getOrDefault(false)
}

private fun String.isHttpUrl(): Boolean {
    // A parse failure gives a null scheme, which counts as non-http. Lowercasing makes "HTTPS"
    // match.
    val scheme = runCatching { Uri.parse(this).scheme?.lowercase() }.getOrNull()
    return scheme == "http" || scheme == "https"
}

private fun Uri.firstNumericPathComponent(): String? {
    // Takes the digits of the first segment made of one digit run with an optional letter prefix
    // and extension, e.g. "i12345.htm" gives "12345".
    val numericSegment = Regex("""[A-Za-z]*(\d+)(\.[A-Za-z]+)?""")
    return pathSegments.firstNotNullOfOrNull { segment ->
        numericSegment.matchEntire(segment)?.groupValues?.get(1)
    }
}

private fun Uri.jdSkuId(): String? {
    // Blank query values are skipped, so an empty "sku=" falls through to skuId and then to the
    // path.
    return getQueryParameter("sku")
        ?.takeIf { it.isNotBlank() }
        ?: getQueryParameter("skuId")?.takeIf { it.isNotBlank() }
        ?: firstNumericPathComponent()
}
