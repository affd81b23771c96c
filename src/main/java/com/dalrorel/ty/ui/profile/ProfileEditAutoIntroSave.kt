/*
 * Saves the whole edited profile under the "auto_intro" feature tag after a fixed pause. Each call
 * waits 1500 ms, then reads every field state and passes the values to saveProfile, along with
 * accessors for the shared isSaving flag, a user-info refresh and an error notifier.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.utils.NotificationManager
import kotlinx.coroutines.delay

internal class ProfileEditAutoIntroSave(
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
    // delay is cancellable, so cancelling the calling coroutine during these 1.5 seconds skips the
    // save. The fields are read only after the wait, so edits made in the meantime are included.
    delay(1500)
    // isSaving is passed as read and write lambdas, not as a value, so saveProfile works on the
    // live state. A new refresh object is built on each call.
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
        feature = "auto_intro",
        readIsSaving = { isSavingValue(isSaving) },
        writeIsSaving = { setIsSavingValue(isSaving, it) },
        refreshAction = ProfileEditSexChangedRefresh(apiService)::invoke,
        showError = { NotificationManager.showError("保存失败", it) }
    )
}
}
