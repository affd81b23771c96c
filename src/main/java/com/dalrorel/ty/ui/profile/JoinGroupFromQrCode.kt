/*
 * Joins the group in the current preview through the API, then asks the session list to refresh
 * and opens the group chat. The caller must set groupPreview first. A null preview throws at the
 * !! and is caught, which shows the generic failure message.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.MessageSessionRefreshBus
import com.dalrorel.ty.data.api.GroupPreviewInfo
import com.dalrorel.ty.data.api.UnifiedMessageItem
import com.dalrorel.ty.utils.NotificationManager

internal suspend fun joinGroupFromQrCode(
    onOpenChat: (UnifiedMessageItem) -> Unit,
    onBack: () -> Unit,
    groupPreview: MutableState<GroupPreviewInfo?>
) {
    try {
        val apiService = DalrorelApplication.apiService
        val response = apiService.joinGroupByQRCode(groupPreview.value!!.teamId)
        // On failure, the server's message is passed as the error detail, and neither onOpenChat
        // nor onBack runs.
        if (response.isSuccess) {
            NotificationManager.showSuccess("加入成功")
            // 通知会话列表刷新
            MessageSessionRefreshBus.emit()
            onOpenChat(buildGroupChatItem(groupPreview.value!!))
            onBack()
        } else
            NotificationManager.showError("加入失败", response.message)
    } catch (e: Exception) {
        NotificationManager.showError("加入失败", e.message ?: "未知错误")
    }
}
