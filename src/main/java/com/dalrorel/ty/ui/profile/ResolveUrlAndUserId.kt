/*
 * Resolves the URL through resolveShortUrl; its callback stores the result, clears the resolving
 * flag and extracts a user ID from it.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.runtime.MutableState

// 使用协程解析短链接
suspend fun resolveUrlAndUserId(
    url: String,
    realUrl: MutableState<String>,
    isResolvingUrl: MutableState<Boolean>,
    extractedUserId: MutableState<String>
) {
    resolveShortUrl(url) { resolvedUrl ->
        realUrl.value = resolvedUrl
        isResolvingUrl.value = false
        
        // 尝试从解析后的URL提取小红书用户ID
        val userId = extractXiaohongshuUserId(resolvedUrl)
        // A null ID keeps the previous value.
        if (userId != null) {
            extractedUserId.value = userId
        }
    }
}
