/*
 * Reads the current value of every profile field state and hands them all to saveProfile, along
 * with lambdas that read and set the saving flag, a refresh callback and an error callback.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.utils.NotificationManager

internal suspend fun saveProfileAndRefresh(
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
    // The saving flag goes in as a getter and setter pair so saveProfile can read and change it;
    // any failure value it reports is passed to NotificationManager.showError.
    saveProfile(apiService, unameState.value, introState.value, sexState.value, birthdayState.value, cityState.value, heightState.value, professionState.value, tagsState.value, avatarUrlState.value, carnumberState.value, xhsUrlState.value, xhsUserIdState.value, douyinUrlState.value, douyinUserIdState.value, "city_changed", { isSavingState.value }, { isSavingState.value = it }, { refreshUserInfo(apiService) }, { NotificationManager.showError("保存失败", it) })
}
