/*
 * Reloads the user through refreshUserInfo and copies the session's avatar, passed through
 * appendAvatarCacheBuster, into avatarUrl. A blank or missing avatar leaves the current value
 * unchanged.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.data.api.ApiService

internal suspend fun refreshAvatarAfterImagePick(
    apiService: ApiService,
    avatarUrl: MutableState<String>
) {
    refreshUserInfo(apiService)
    val currentUserInfo = UserSession.userInfo
    val latestAvatar = currentUserInfo?.avatar ?: ""
    if (latestAvatar.isNotBlank()) {
        avatarUrl.value = appendAvatarCacheBuster(latestAvatar)
    }
}
