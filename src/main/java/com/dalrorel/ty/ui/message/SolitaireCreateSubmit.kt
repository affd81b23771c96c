/*
 * Creates a solitaire for a team from the trimmed title, description and location. On success it
 * passes the new id and a JSON snapshot of the starting state to onCreated. A failed response or
 * any exception shows an error notification instead. isSubmitting is set back to false once the
 * call finishes, whatever the outcome.
 */
package com.dalrorel.ty.ui.message

import androidx.compose.runtime.MutableState
import com.google.gson.Gson
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.CreateSolitaireResponse
import com.dalrorel.ty.data.api.SolitaireSnapshot
import com.dalrorel.ty.data.api.SolitaireSnapshotMember
import com.dalrorel.ty.utils.NotificationManager

internal suspend fun solitaireCreateSubmit(
    apiService: ApiService,
    teamId: Long,
    onCreated: (Int, String) -> Unit,
    title: MutableState<String>,
    description: MutableState<String>,
    location: MutableState<String>,
    isSubmitting: MutableState<Boolean>
) {
    try {
        val response = apiService.createSolitaire(
            teamId, title.value.trim(), description.value.trim(), location.value.trim()
        )
        val created: CreateSolitaireResponse? = response.data
        if (response.isSuccess && created != null) {
            val userInfo = UserSession.userInfo
            // With no session user or no username, a fixed fallback name is used.
            val username = userInfo?.username ?: "我"
            // The starting snapshot lists only the creator as a member, with an empty second
            // member field.
            val initSnapshot = SolitaireSnapshot(title.value.trim(), description.value.trim(), location.value.trim(), 1, 1, listOf(SolitaireSnapshotMember(username, "")))
            onCreated(created.solitaireId, Gson().toJson(initSnapshot))
        } else {
            NotificationManager.showError("发起失败", response.message)
        }
    } catch (e: Exception) { NotificationManager.showError("发起失败", e.message) } finally { isSubmitting.value = false }
}
