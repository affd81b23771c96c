/*
 * Sends a group chat report made from the chosen reason's title and the free text, then tells the
 * user the result.
 */
package com.dalrorel.ty.ui.message

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.utils.NotificationManager

/**
 * 提交举报.
 */
internal suspend fun groupChatReport(
    api: ApiService,
    teamId: Long,
    reportText: String,
    reportReason: MutableState<GroupReportReason>,
    showReport: MutableState<Boolean>
) {
    val reason = reportReason.value.title
    val resp = api.reportGroupChat(teamId, reason, reportText)
    // On success the report dialog closes. On failure it stays open and shows the server's message
    // with the warning.
    if (resp.isSuccess) {
        NotificationManager.showSuccess("举报成功")
        showReport.value = false
    } else {
        NotificationManager.showWarning("举报失败", resp.message)
    }
}
