/*
 * Pairs an uploaded cover URL with its listener, so the notification can run as a suspend block.
 */
package com.dalrorel.ty.ui.publish

import kotlinx.coroutines.CoroutineScope

private class UploadCoverCallback(
    private val onCoverUploaded: (String) -> Unit,
    private val coverUrl: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // 回调通知外部
        onCoverUploaded(coverUrl)
    }
}
