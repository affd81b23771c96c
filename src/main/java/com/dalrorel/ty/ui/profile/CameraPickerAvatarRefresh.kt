package com.dalrorel.ty.ui.profile

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.data.api.ApiService

internal class CameraPickerAvatarRefresh(
    private val apiService: ApiService,
    private val avatarUrl: MutableState<String>
) {
/**
 * Refreshes the session first so the avatar shown below comes from the server.
 */
suspend operator fun invoke() {
    refreshUserInfo(apiService)
    // Show the avatar from the refreshed session, with a cache buster appended
    UserSession.userInfo?.avatar?.takeIf { it.isNotBlank() }?.let { latestAvatar ->
        setAvatarUrlValue(avatarUrl, appendAvatarCacheBuster(latestAvatar))
    }
}
}
