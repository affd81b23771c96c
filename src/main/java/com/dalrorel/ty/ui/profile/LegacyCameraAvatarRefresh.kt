/*
 * Reloads the user info and shows the avatar it holds.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.data.api.ApiService

/**
 * 刷新用户信息并同步头像展示。
 */
internal suspend fun refreshLegacyCameraAvatar(
    apiService: ApiService,
    avatarUrl: MutableState<String>
) {
    refreshUserInfo(apiService)
    val avatar = UserSession.userInfo?.avatar ?: ""
    // A blank or missing avatar leaves the current avatarUrl in place, not cleared.
    if (avatar.isNotBlank()) {
        avatarUrl.value = appendAvatarCacheBuster(avatar)
    }
}
