/*
 * Saves the edited profile after the birthday changes by reading every field's current state value
 * and passing them to saveProfile under the feature tag "birthday_changed". The saving flag, the
 * follow-up refresh and error display are handed over as lambdas.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.utils.NotificationManager

/**
 * Must be called from a coroutine; each state is read once when the call starts, so edits made
 * while the save runs are not part of this request.
 */
internal suspend fun saveProfileBirthdayChanged(
    apiService: ApiService,
    unameState: MutableState<String>,
    introState: MutableState<String>,
    sexState: MutableState<Int>,
    birthdayState: MutableState<String>,
    cityState: MutableState<String>,
    heightState: MutableState<String>,
    professionState: MutableState<String>,
    tagsState: MutableState<String>,
    avatarUrlState: MutableState<String>,
    carnumberState: MutableState<String>,
    xhsUrlState: MutableState<String>,
    xhsUserIdState: MutableState<String>,
    douyinUrlState: MutableState<String>,
    douyinUserIdState: MutableState<String>,
    isSavingState: MutableState<Boolean>
) {
    // isSavingState goes in as a getter and setter pair rather than a plain value, so saveProfile
    // works on the shared flag; errors are shown under the title "保存失败" (save failed).
    saveProfile(
        apiService = apiService,
        uname = unameState.value,
        intro = introState.value,
        sex = sexState.value,
        birthday = birthdayState.value,
        city = cityState.value,
        height = heightState.value,
        profession = professionState.value,
        tags = tagsState.value,
        avatarUrl = avatarUrlState.value,
        carnumber = carnumberState.value,
        xhsUrl = xhsUrlState.value,
        xhsUserId = xhsUserIdState.value,
        douyinUrl = douyinUrlState.value,
        douyinUserId = douyinUserIdState.value,
        feature = "birthday_changed",
        readIsSaving = { isSavingState.value },
        writeIsSaving = { isSavingState.value = it },
        refreshAction = { refreshUserInfo(apiService) },
        showError = { NotificationManager.showError("保存失败", it) }
    )
}
