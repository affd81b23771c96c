/*
 * Saves an edited post by submitting the current content, privacy and location state off the main
 * thread, then clearing the saving flag and reporting the outcome. A successful response shows a
 * success notice and calls onSaved. A null or unsuccessful response shows an error that uses the
 * server message when one is present.
 */
package com.dalrorel.ty.ui.detail

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.utils.NotificationManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

 internal class  PostEditSaveAction(
    private  val onSaved: () -> Unit,
    private  val apiService: ApiService,
    private  val postId: Long,
    private  val contentState: androidx.compose.runtime.MutableState<String>,
    private  val privacyState: MutableState<Int>,
    private  val locationState: androidx.compose.runtime.MutableState<String>,
    private  val isSavingState: androidx.compose.runtime.MutableState<Boolean>,
) : suspend () -> Unit {
     override suspend fun invoke() {
        // The submit runs on the IO dispatcher, and the code below resumes on the caller's
        // context.
        val response =
            withContext(Dispatchers.IO) {
                PostEditSubmitter(
                    apiService = apiService,
                    postId = postId,
                    content = contentState,
                    privacy = privacyState,
                    location = locationState
                ).invoke()
            }
        // Cleared before branching, so the flag resets after both success and failure.
        setIsSaving(isSavingState, false)
        if (response != null && response.isSuccess) {
            NotificationManager.showSuccess("保存成功", "帖子已更新")
            onSaved()
        } else {
            val message = response?.message ?: "更新失败"
            NotificationManager.showError("保存失败", message)
        }
    }
}
