/*
 * Fetches a user's info and then the first page of their posts. Each result is written into its
 * MutableState only when that response has code 200 and non-null data. A non-200 reply leaves its
 * state untouched without stopping the next request, but an exception skips everything after it.
 * Exceptions are printed, not rethrown, and isLoadingState is set to false on every exit.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.UserInfo
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.data.model.filterPublicPosts

suspend fun loadUserDetail(
    userId: Long,
    apiService: ApiService,
    shouldFilterRestrictedPosts: Boolean,
    userInfoState: MutableState<UserInfo?>,
    postsState: MutableState<List<Post>>,
    isLoadingState: MutableState<Boolean>,
) {
    println("🔄 [UserDetailScreen] 开始加载用户信息，userId=$userId")
    try {
        val userResponse = apiService.getUserInfo(userId)
        if (userResponse.code == 200 && userResponse.data != null) {
            userInfoState.value = userResponse.data
            println("✅ [UserDetailScreen] 用户信息加载成功: ${userResponse.data.username}")
        }

        val postsResponse = apiService.getUserPosts(
            userId = userId,
            type = "1",
            sortType = "1",
            page = 1,
            pageSize = 20,
        )
        if (postsResponse.code == 200 && postsResponse.data != null) {
            // The filter runs only when asked for, and the logged count below is of the unfiltered
            // list.
            val publicPosts = if (shouldFilterRestrictedPosts) postsResponse.data.filterPublicPosts() else postsResponse.data
            postsState.value = publicPosts
            println("✅ [UserDetailScreen] 用户帖子加载成功: ${postsResponse.data.size}条")
        }
    } catch (e: Exception) {
        println("❌ [UserDetailScreen] 加载失败: ${e.message}")
    } finally {
        isLoadingState.value = false
    }
}
