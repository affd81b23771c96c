/*
 * Waits one second, then saves the profile from the current values of its Compose state holders,
 * tagged "auto_uname". saveProfile gets lambdas to read and set isSaving, refreshUserInfo as its
 * success step, and an error notification step.
 */
package com.dalrorel.ty.ui.profile

import com.dalrorel.ty.utils.NotificationManager

internal suspend fun autoSaveProfile(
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
) {
    // Values are read only after this pause, so edits made during it are saved; if the caller's
    // coroutine is cancelled here, delay throws and no save happens.
    kotlinx.coroutines.delay(1000)
    // Each state is read once, so later edits during the request do not change what is sent.
    saveProfile(
        apiService, uname.value, intro.value, sex.value, birthday.value, city.value, height.value, profession.value, tags.value, avatarUrl.value, carnumber.value, xhsUrl.value, xhsUserId.value, douyinUrl.value, douyinUserId.value, "auto_uname",
        { isSaving.value },
        { isSaving.value = it },
        { refreshUserInfo(apiService) },
        { NotificationManager.showError("保存失败", it) }
    )
}
