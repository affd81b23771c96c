/*
 * Forwards the short URL unchanged to onResolved; nothing inside suspends.
 */
package com.dalrorel.ty.ui.profile

// 短链接解析完成后的回调
suspend fun notifyShortUrlResolved4(
    onResolved: (String) -> Unit,
    shortUrl: String
) {
    onResolved(shortUrl)
}
