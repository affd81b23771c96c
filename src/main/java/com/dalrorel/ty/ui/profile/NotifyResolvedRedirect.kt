/*
 * Forwards the redirect URL unchanged to onResolved; nothing inside suspends.
 */
package com.dalrorel.ty.ui.profile

// 传递解析后的重定向URL
suspend fun notifyResolvedRedirect(
    onResolved: (String) -> Unit,
    redirectUrl: String
) {
    onResolved(redirectUrl)
}
