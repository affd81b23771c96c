/*
 * Fetches the follow relation with userId and mirrors it into Compose state as a follow flag and a
 * button label; isChecking is set back to false in every outcome, including exceptions.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ApiService

/**
 * 检查互相关注状态
 */
internal suspend fun checkMutualFollowStatus(
    apiService: ApiService,
    userId: Long,
    isFollowing: MutableState<Boolean>,
    buttonText: MutableState<String>,
    isChecking: MutableState<Boolean>
) {
    try {
        val response = apiService.checkMutualFollowStatus(userId)
        // A non-200 code or null data leaves the previous flag and label untouched.
        if (response.code == 200 && response.data != null) {
            val status = response.data
            isFollowing.value = status.isfollow == 1
            val isMutual = status.istfollow == 1
            // isfollow=1 with istfollow=1 gives the mutual label, isfollow=1 alone gives the
            // middle one, and anything else gives the last.
            buttonText.value = when {
                isFollowing.value && isMutual -> "互相关注"
                isFollowing.value -> "已关注"
                else -> "关注"
            }
        }
        isChecking.value = false
    } catch (e: Exception) {
        println("❌ [ActionButtons] 检查关注状态失败: ${e.message}")
        isChecking.value = false
    }
}
