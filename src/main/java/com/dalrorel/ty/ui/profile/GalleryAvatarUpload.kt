/*
 * Uploads a gallery image as the new avatar, then saves the whole profile with it. The storage key
 * returned by uploadAvatar becomes a full URL through QiniuUploadManager and
 * appendAvatarCacheBuster. That URL goes into avatarUrl and, together with the current value of
 * every other profile field, into saveProfile. The isSaving state is read and written through
 * lambdas, and a refresh runs after the save.
 */
package com.dalrorel.ty.ui.profile

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.QiniuUploadManager
import com.dalrorel.ty.utils.NotificationManager

internal suspend fun uploadGalleryAvatar(
    context: Context,
    uri: Uri,
    apiService: ApiService,
    isUploadingAvatar: MutableState<Boolean>,
    avatarUrl: MutableState<String>,
    avatarPreviewUri: MutableState<String?>,
    uname: MutableState<String>,
    intro: MutableState<String>,
    sex: MutableState<Int>,
    birthday: MutableState<String>,
    city: MutableState<String>,
    height: MutableState<String>,
    profession: MutableState<String>,
    tags: MutableState<String>,
    carnumber: MutableState<String>,
    xhsUrl: MutableState<String>,
    xhsUserId: MutableState<String>,
    douyinUrl: MutableState<String>,
    douyinUserId: MutableState<String>,
    isSaving: MutableState<Boolean>
) {
    // The callback keeps isUploadingAvatar in step with the upload. A null or blank key means
    // there is nothing to save.
    val avatarKey = uploadAvatar(context, uri, onUploadingChanged = { isUploadingAvatar.value = it })
    if (avatarKey.isNullOrBlank()) {
        // On failure the preview is dropped and the function returns without saving, so every
        // other field stays as it was.
        avatarPreviewUri.value = null
        Log.w("ProfileEdit", "gallery avatar upload returned empty key")
        return
    }

    // The same URL is shown and saved, so the display matches the stored profile.
    val avatarFullUrl = appendAvatarCacheBuster(QiniuUploadManager.getFullFileURL(avatarKey))
    avatarUrl.value = avatarFullUrl
    avatarPreviewUri.value = null

    // Every field is sent as it stands in the form, so unsaved edits are saved along with the new
    // avatar.
    saveProfile(
        apiService = apiService,
        uname = uname.value,
        intro = intro.value,
        sex = sex.value,
        birthday = birthday.value,
        city = city.value,
        height = height.value,
        profession = profession.value,
        tags = tags.value,
        avatarUrl = avatarFullUrl,
        carnumber = carnumber.value,
        xhsUrl = xhsUrl.value,
        xhsUserId = xhsUserId.value,
        douyinUrl = douyinUrl.value,
        douyinUserId = douyinUserId.value,
        feature = "avatar_gallery",
        readIsSaving = { isSaving.value },
        writeIsSaving = { isSaving.value = it },
        refreshAction = { refreshAvatarAfterImagePick(apiService, avatarUrl) },
        showError = { error ->
            NotificationManager.showError("保存失败", error)
        }
    )
}
