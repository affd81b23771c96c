/*
 * Deletes the current activity through the view model; on success it notifies, closes both sheets,
 * then calls onBack.
 */
package com.dalrorel.ty.ui.active

import androidx.compose.runtime.MutableState

import com.dalrorel.ty.utils.NotificationManager
import com.dalrorel.ty.viewmodel.ActiveDetailViewModel

internal suspend fun deleteActiveAndGoBack(
    viewModel: ActiveDetailViewModel,
    onBack: () -> Unit,
    showDeleteConfirm: MutableState<Boolean>,
    showShareSheet: MutableState<Boolean>
) {
    val result = viewModel.deleteCurrentActivity()
    if (result.isSuccess) {
        NotificationManager.showSuccess("删除成功", "活动已删除")
        showDeleteConfirm.value = false
        showShareSheet.value = false
        onBack()
    } else {
        // Failure leaves both dialogs open, and a missing exception or message falls back to fixed
        // text.
        NotificationManager.showWarning("删除失败", result.exceptionOrNull()?.message ?: "删除活动失败")
    }
}
