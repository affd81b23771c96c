/*
 * Finishes an avatar taken with the system camera. It looks for a gallery image added since
 * startedAt, shows it as a preview, uploads it, and on success saves the whole profile with the
 * new avatar URL. Every profile field is read from its state at save time, so the saved record
 * matches the current form. Upload exceptions are logged and rethrown to the caller.
 */
package com.dalrorel.ty.ui.profile

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.QiniuUploadManager
import com.dalrorel.ty.utils.NotificationManager

internal suspend fun handleLegacyCameraAvatar(
    context: Context,
    startedAt: Long,
    apiService: ApiService,
    isUploadingAvatar: MutableState<Boolean>,
    avatarPreviewUri: MutableState<String?>,
    avatarUrl: MutableState<String>,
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
    // Null means no image newer than startedAt turned up. The user is told, and no state is
    // touched.
    val avatarUri = context.awaitRecentGalleryImage(startedAt) ?: run {
        logAvatarCamera("legacy_camera_result_empty", "startedAt=$startedAt")
        NotificationManager.showError("拍照失败", "系统相机未返回照片，请改用相册选择")
        return
    }

    // This runs after the image lookup, so a result that arrives while another upload is in
    // progress is dropped instead of running alongside it.
    if (readUploadingAvatar(isUploadingAvatar)) {
        logAvatarCamera("legacy_camera_result_ignored", "reason=uploading_in_progress")
        NotificationManager.showError("上传中", "头像正在上传，请稍候")
        return
    }

    Log.d("ProfileEdit", "legacy camera avatar picked uri=$avatarUri")
    setAvatarPreviewUri(avatarPreviewUri, avatarUri.toString())

    try {
        logAvatarCamera("upload_start", "source=legacy_camera uri=${describeAvatarUri(avatarUri)}")
        // uploadAvatar reports its in-progress flag through this lambda, which keeps
        // isUploadingAvatar in step with the upload.
        val key = uploadAvatar(context, avatarUri) {
            setUploadingAvatar(isUploadingAvatar, it)
        }
        // A null or blank key counts as a failed upload. The preview is dropped and no save
        // happens.
        if (key.isNullOrBlank()) {
            setAvatarPreviewUri(avatarPreviewUri, null)
            logAvatarCamera("upload_empty_key", "source=legacy_camera")
            Log.w("ProfileEdit", "legacy camera avatar upload returned empty key")
            return
        }

        logAvatarCamera("upload_success", "source=legacy_camera key=$key")
        // The same URL, suffix included, goes into avatarUrl and into saveProfile below.
        val fullUrl = appendAvatarCacheBuster(QiniuUploadManager.getFullFileURL(key))
        setAvatarUrl(avatarUrl, fullUrl)
        setAvatarPreviewUri(avatarPreviewUri, null)

        // isSaving is read and written only through the two lambdas. The trailing lambda shows any
        // save error message as a notification.
        saveProfile(
            apiService = apiService,
            uname = readUname(uname),
            intro = readIntro(intro),
            sex = readSex(sex),
            birthday = readBirthday(birthday),
            city = readCity(city),
            height = readHeight(height),
            profession = readProfession(profession),
            tags = readTags(tags),
            avatarUrl = fullUrl,
            carnumber = readCarnumber(carnumber),
            xhsUrl = readXhsUrl(xhsUrl),
            xhsUserId = readXhsUserId(xhsUserId),
            douyinUrl = readDouyinUrl(douyinUrl),
            douyinUserId = readDouyinUserId(douyinUserId),
            feature = "avatar_legacy_camera",
            readIsSaving = { readSaving(isSaving) },
            writeIsSaving = { setSaving(isSaving, it) },
            refreshAction = legacyCameraSaveFailureHandler(apiService, avatarUrl)
        ) { message ->
            NotificationManager.showError("保存失败", message)
        }
    } catch (error: Exception) {
        // This is rethrown after logging, so the preview set earlier stays in place on this path.
        logAvatarCamera("upload_exception", "source=legacy_camera error=${error.message}")
        throw error
    }
}
