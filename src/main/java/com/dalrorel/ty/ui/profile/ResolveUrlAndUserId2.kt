/*
 * Private to this file; the callback stores the resolved URL, clears the resolving flag and saves
 * any extracted user ID.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.runtime.MutableState

private suspend fun resolveUrlAndUserId2(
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
        // A null ID leaves extractedUserId as it was.
        if (userId != null) {
            extractedUserId.value = userId
        }
    }
}
