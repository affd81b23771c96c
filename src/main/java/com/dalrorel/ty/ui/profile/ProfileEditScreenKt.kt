package com.dalrorel.ty.ui.profile

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.utils.NotificationManager

/**
 * 保存特友号编辑
 */
private suspend fun saveTyidEdit(
    apiService: ApiService,
    onSave: (String) -> Unit,
    editingTyid: MutableState<String>,
    isSaving: MutableState<Boolean>
) {
    try {
        val response = apiService.editTyname(editingTyid.value)
        
        if (response.isSuccess()) {
            // 显示成功通知
            NotificationManager.showSuccess(
                title = "保存成功",
                message = "特友号已更新"
            )
            // Passes the value as read after the request returns, not a copy taken before it.
            onSave(editingTyid.value)
        } else {
            NotificationManager.showError(
                title = "保存失败",
                message = response.message.ifBlank { "请稍后重试" }
            )
        }
    } catch (e: Exception) {
        NotificationManager.showError(
            title = "保存失败",
            message = e.message ?: "请稍后重试"
        )
    } finally {
        // Runs on success, on an error response and on an exception, so the saving flag is always
        // cleared and the save action can be retried.
        isSaving.value = false
    }
}
