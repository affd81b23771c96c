/*
 * Copies a share token for a user to the clipboard, or a plain user link when no token is
 * available. run asks the API for the token; a non-empty result is copied, a success notice is
 * shown and the method returns early. A thrown request or a null or empty result falls through to
 * copying the link with a warning.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.ShareShortWordResponse
import com.dalrorel.ty.data.api.UserInfo
import com.dalrorel.ty.utils.NotificationManager

private class CopyShareWordTask(
    private val userInfo: UserInfo,
    private val clipboard: ClipboardManager,
    private val isCopying: MutableState<Boolean>
) {
    suspend fun run() {
        // The outer finally clears isCopying on every exit: the early return, the fallback, and
        // any exception thrown while copying.
        try {
            try {
                val response = DalrorelApplication.apiService.getShareShortWord(5, userInfo.uid)
                val node: ShareShortWordResponse? = response.data
                val token = node?.result
                if (!token.isNullOrEmpty()) {
                    clipboard.setText(AnnotatedString(token))
                    NotificationManager.showSuccess(
                        title = "复制成功",
                        message = "口令已复制，打开特友App即可查看"
                    )
                    return
                }
            } catch (e: Exception) {
                // 口令获取失败时回退到普通链接
            }
            // Reached both when the token was null or empty and when the request threw, because
            // the inner catch swallows the exception.
            clipboard.setText(AnnotatedString("https://app.example/user/${userInfo.uid}"))
            NotificationManager.showWarning(
                title = "已复制普通链接",
                message = "口令生成失败，已复制用户链接"
            )
        } finally {
            isCopying.value = false
        }
    }
}
