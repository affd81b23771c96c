/*
 * Sends the comment field's text as a comment on the post. On success it clears the composer,
 * leaves edit mode, bumps the shown count and dismisses the keyboard. Failures are only logged, so
 * the typed text stays in place.
 */
package com.dalrorel.ty.ui.detail

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.model.Post

suspend fun submitComment(
    service: ApiService,
    post: Post,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    commentText: MutableState<String>,
    isEditing: MutableState<Boolean>,
    commentCount: MutableState<Int>
) {
    try {
        // The text is sent as typed, with no emptiness check here.
        val response = service.postComment(
            tid = post.id,
            ttype = "1",
            content = commentText.value
        )
        // A non-success response changes nothing and logs nothing.
        if (response.isSuccess) {
            commentText.value = ""
            isEditing.value = false
            // This is a local increment only, and the count is not re-read from the server.
            commentCount.value++
            focusManager.clearFocus(force = true)
            keyboardController?.hide()
            println("✅ 评论发送成功")
        }
    } catch (e: Exception) {
        println("❌ 评论发送失败: ${e.message}")
    }
}
