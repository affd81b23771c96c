/*
 * Joins a group by its team id and, once membership is confirmed, opens its chat from a freshly
 * reloaded preview. ensurePreview keeps the shared preview state in step with the server.
 * joinGroup calls it with force after a successful join or an already-member reply. The isJoining
 * flag blocks overlapping joins and is set back to false on each return path, so the caller can
 * re-enable its join control.
 */
package com.dalrorel.ty.ui.active

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.GroupPreviewInfo
import com.dalrorel.ty.data.api.UnifiedMessageItem
import com.dalrorel.ty.ui.profile.buildGroupChatItem
import com.dalrorel.ty.utils.NotificationManager

/** The group's preview: the one loaded before, or with [force] loaded again from the server. */
internal suspend fun ensurePreview(teamId: Int, preview: MutableState<GroupPreviewInfo?>, force: Boolean): GroupPreviewInfo? {
    // Without force, a cached preview is returned at once with no network call.
    if (!force) preview.value?.let { return it }
    val loaded = runCatching { DalrorelApplication.apiService.getGroupChatPreview(teamId.toLong()) }.getOrNull()?.takeIf { it.isSuccess }?.data
    // A failed or thrown reload keeps the old preview, which is then returned as a fallback.
    if (loaded != null) preview.value = loaded
    return loaded ?: preview.value
}

internal suspend fun joinGroup(
    preview: MutableState<GroupPreviewInfo?>,
    teamId: Int,
    onOpenChat: (UnifiedMessageItem) -> Unit,
    isJoining: MutableState<Boolean>,
) {
    // A second tap while a join is still running is ignored.
    if (isJoining.value) return
    isJoining.value = true
    val response = runCatching {
        DalrorelApplication.apiService.joinGroupByQRCode(teamId.toLong())
    }.getOrNull()
    if (response == null) {
        NotificationManager.showWarning(
            "群聊加入失败",
            "网络请求失败"
        )
        isJoining.value = false
        return
    }

    val targetPreview = if (!response.isSuccess) {
        val message = response.message.ifBlank { "加入群聊失败" }
        // Treat "already a member" failures as success and open the chat anyway
        val isAlreadyInGroup = message.contains("已加入") || message.contains("已在群") || message.contains("已是群成员")
        if (!isAlreadyInGroup) {
            NotificationManager.showWarning(
                "群聊加入失败",
                message
            )
            isJoining.value = false
            return
        }
        ensurePreview(teamId, preview, true)
    } else {
        val body = response.data
        // A null body counts as no approval being needed.
        val needsApproval = body?.needsApproval == true
        val message = body?.message?.ifBlank { null } ?: response.message.ifBlank { null }
        if (needsApproval) {
            NotificationManager.showWarning(
                "已提交入群申请",
                message ?: "请等待群主审核"
            )
            isJoining.value = false
            return
        } else {
            ensurePreview(teamId, preview, true)
        }
    }

    if (targetPreview == null) {
        NotificationManager.showWarning(
            "群聊信息加载失败"
        )
        isJoining.value = false
        return
    }
    onOpenChat(buildGroupChatItem(targetPreview))
    isJoining.value = false
}
