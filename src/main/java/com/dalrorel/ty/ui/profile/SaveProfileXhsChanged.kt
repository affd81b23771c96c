/*
 * Saves the profile at once, with no pause, from the current values of its Compose state holders,
 * tagged "xhs_changed". The callbacks match autoSaveProfile: read and set isSaving, refresh user
 * info on success, and show an error notification on failure.
 */
package com.dalrorel.ty.ui.profile

import com.dalrorel.ty.utils.NotificationManager

/**
 * Returns whatever saveProfile returns, since this is an expression body; every state is read once
 * when the call starts, so later edits are not included.
 */
internal suspend fun saveProfileXhsChanged(
    apiService: com.dalrorel.ty.data.api.ApiService,
    uname: androidx.compose.runtime.MutableState<String>,
    intro: androidx.compose.runtime.MutableState<String>,
    sex: androidx.compose.runtime.MutableState<Int>,
    birthday: androidx.compose.runtime.MutableState<String>,
    city: androidx.compose.runtime.MutableState<String>,
    height: androidx.compose.runtime.MutableState<String>,
    profession: androidx.compose.runtime.MutableState<String>,
    tags: androidx.compose.runtime.MutableState<String>,
    avatarUrl: androidx.compose.runtime.MutableState<String>,
    carnumber: androidx.compose.runtime.MutableState<String>,
    xhsUrl: androidx.compose.runtime.MutableState<String>,
    xhsUserId: androidx.compose.runtime.MutableState<String>,
    douyinUrl: androidx.compose.runtime.MutableState<String>,
    douyinUserId: androidx.compose.runtime.MutableState<String>,
    isSaving: androidx.compose.runtime.MutableState<Boolean>
) = saveProfile(
    apiService, uname.value, intro.value, sex.value, birthday.value, city.value, height.value, profession.value, tags.value, avatarUrl.value, carnumber.value, xhsUrl.value, xhsUserId.value, douyinUrl.value, douyinUserId.value, "xhs_changed",
    { isSaving.value },
    { isSaving.value = it },
    { refreshUserInfo(apiService) },
    { NotificationManager.showError("保存失败", it) }
)
