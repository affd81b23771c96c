/*
 * Saves the edited profile when a picker value changes. Every field's current state value is
 * passed to saveProfile under the feature tag "picker_changed". Apart from that tag, the call
 * matches saveProfileBirthdayChanged.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.utils.NotificationManager

/**
 * Suspend function, so it needs a coroutine scope; the state values are taken as a snapshot when
 * the call begins, so a later picker change does not join this save.
 */
internal suspend fun saveProfilePickerChanged(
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
    // Lambdas give saveProfile read and write access to the saving flag and let it run
    // refreshUserInfo or show an error notification titled "保存失败" (save failed).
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
        feature = "picker_changed",
        readIsSaving = { isSavingState.value },
        writeIsSaving = { isSavingState.value = it },
        refreshAction = { refreshUserInfo(apiService) },
        showError = { NotificationManager.showError("保存失败", it) }
    )
}
