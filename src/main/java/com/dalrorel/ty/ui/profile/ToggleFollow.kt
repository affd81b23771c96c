/*
 * Sends a follow toggle for userId; on code 200 it flips the local flag and label, otherwise
 * nothing changes and exceptions are just logged.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ApiService

/**
 * 切换关注状态
 */
internal suspend fun toggleFollow(
    apiService: ApiService,
    userId: Long,
    isFollowing: MutableState<Boolean>,
    buttonText: MutableState<String>
) {
    try {
        val response = apiService.toggleFollow(userId)
        if (response.code == 200) {
            // The new state comes from the old flag, so isFollowing must already match the server.
            isFollowing.value = !isFollowing.value
            buttonText.value = if (isFollowing.value) "已关注" else "关注"
            println("✅ 关注操作成功")
        }
    } catch (e: Exception) {
        println("❌ 关注失败: ${e.message}")
    }
}
