/*
 * Saves the whole edited profile at once under the "sex_changed" feature tag. Each call reads
 * every field state at that moment and passes the values to saveProfile, along with read and write
 * accessors for the shared isSaving flag, a user-info refresh and an error notifier. Unlike the
 * auto-intro save, it does not wait first.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.utils.NotificationManager

internal class ProfileEditSexChangedSave(
    private val apiService: ApiService,
    private val uname: MutableState<String>,
    private val intro: MutableState<String>,
    private val sex: MutableState<Int>,
    private val birthday: MutableState<String>,
    private val city: MutableState<String>,
    private val height: MutableState<String>,
    private val profession: MutableState<String>,
    private val tags: MutableState<String>,
    private val avatarUrl: MutableState<String>,
    private val carnumber: MutableState<String>,
    private val xhsUrl: MutableState<String>,
    private val xhsUserId: MutableState<String>,
    private val douyinUrl: MutableState<String>,
    private val douyinUserId: MutableState<String>,
    private val isSaving: MutableState<Boolean>
) {
suspend operator fun invoke() {
    // sex goes in as the Int held in its state, and every other field is passed with it, so the
    // whole profile is sent, not only the changed value. A new refresh object is created on each
    // call.
    saveProfile(
        apiService = apiService,
        uname = unameValue(uname),
        intro = introValue(intro),
        sex = sexValue(sex),
        birthday = birthdayValue(birthday),
        city = cityValue(city),
        height = heightValue(height),
        profession = professionValue(profession),
        tags = tagsValue(tags),
        avatarUrl = avatarUrlValue(avatarUrl),
        carnumber = carnumberValue(carnumber),
        xhsUrl = xhsUrlValue(xhsUrl),
        xhsUserId = xhsUserIdValue(xhsUserId),
        douyinUrl = douyinUrlValue(douyinUrl),
        douyinUserId = douyinUserIdValue(douyinUserId),
        feature = "sex_changed",
        readIsSaving = { isSavingValue(isSaving) },
        writeIsSaving = { setIsSavingValue(isSaving, it) },
        refreshAction = ProfileEditSexChangedRefresh(apiService)::invoke,
        showError = { NotificationManager.showError("保存失败", it) }
    )
}
}
