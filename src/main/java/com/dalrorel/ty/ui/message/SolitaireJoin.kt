/*
 * Adds an entry to a solitaire from the trimmed name and content. On success it closes the join
 * dialog and clears only the content, so the name stays for the next entry, then reloads the
 * detail. A failed response or any exception shows a failure notification.
 */
package com.dalrorel.ty.ui.message

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.SolitaireDetail
import com.dalrorel.ty.utils.NotificationManager

internal suspend fun solitaireJoin(
    apiService: ApiService,
    solitaireId: Int,
    joinName: MutableState<String>,
    joinContent: MutableState<String>,
    showJoinDialog: MutableState<Boolean>,
    detail: MutableState<SolitaireDetail?>
) {
    try {
        val response = apiService.addSolitaireItem(solitaireId, joinName.value.trim(), joinContent.value.trim())
        if (response.isSuccess) {
            NotificationManager.showSuccess("已参与接龙")
            showJoinDialog.value = false
            joinContent.value = ""
            val detailResp = apiService.getSolitaireDetail(solitaireId)
            val refreshed: SolitaireDetail? = detailResp.data
            // If the reload fails or returns no data, the old detail stays and no message is
            // shown.
            if (detailResp.isSuccess && refreshed != null) detail.value = refreshed
        } else { NotificationManager.showError("参与失败", response.message) }
    } catch (e: Exception) { NotificationManager.showError("参与失败", e.message) }
}
