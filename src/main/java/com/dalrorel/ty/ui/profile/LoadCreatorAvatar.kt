/*
 * Loads a team's member list and keeps only the creator's avatar, writing it into Compose state;
 * failures are only logged and leave the previous avatar in place.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.CreatedTeam

/**
 * 加载群主头像
 */
internal suspend fun loadCreatorAvatar(
    apiService: ApiService,
    team: CreatedTeam,
    creatorAvatar: MutableState<String>,
    isLoadingAvatar: MutableState<Boolean>
) {
    try {
        val response = apiService.getTeamMembers(team.teamId)
        if (response.isSuccess && response.data != null) {
            creatorAvatar.value = response.data.creator.avatar
            println("✅ [TeamCard] 获取群主头像成功: teamId=${team.teamId}, avatar=${creatorAvatar.value}")
        } else {
            println("❌ [TeamCard] 获取群主头像失败: ${response.message}")
        }
    } catch (e: Exception) {
        println("❌ [TeamCard] 获取群主头像异常: ${e.message}")
    } finally {
        // The loading flag is cleared after success, after an unsuccessful reply and after an
        // exception alike.
        isLoadingAvatar.value = false
    }
}
