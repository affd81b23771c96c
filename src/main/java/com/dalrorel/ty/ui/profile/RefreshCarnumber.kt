package com.dalrorel.ty.ui.profile

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.data.api.ApiService

internal suspend fun refreshCarnumber(
    apiService: ApiService,
    carnumberState: MutableState<String>
) {
    // Reload the user info, then copy the plate number from the session into the field.
    refreshUserInfo(apiService)
    // The session is read only after the reload returns, so the field gets the fresh value.
    val userInfo = UserSession.getUserInfo()
    // A missing session or plate number clears the field to an empty string.
    val carnum = userInfo?.carnumber ?: ""
    carnumberState.value = carnum
}
