/*
 * Uploads a camera-captured avatar through uploadAvatar, turns the returned key into a full URL
 * with QiniuUploadManager, and saves the whole profile with that URL. The profile fields are read
 * from their MutableState holders at save time. After the save, the avatar state is refreshed from
 * UserSession. The captured file is deleted whatever the outcome, and exceptions are logged and
 * then rethrown to the caller.
 */
package com.dalrorel.ty.ui.profile

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.QiniuUploadManager
import com.dalrorel.ty.utils.NotificationManager
import java.io.File

internal suspend fun uploadCameraAvatar(
    capturedUri: Uri,
    context: Context,
    apiService: ApiService,
    capturedFile: File,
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
    try {
        logAvatarCamera("upload_start", "source=camera uri=${describeAvatarUri(capturedUri)}")

        // The callback lets uploadAvatar switch isUploadingAvatar while it runs. A null or blank
        // key is treated as a failed upload.
        val qiniuFileName = uploadAvatar(context, capturedUri) { isUploadingAvatar.value = it }
        if (qiniuFileName != null && qiniuFileName.isNotBlank()) {
            logAvatarCamera("upload_success", "source=camera key=$qiniuFileName")
            val uploadedAvatarUrl = appendAvatarCacheBuster(
                QiniuUploadManager.getFullFileURL(qiniuFileName)
            )
            // The uploaded URL is shown at once, and the local preview is dropped so the UI stops
            // showing the captured image.
            avatarUrl.value = uploadedAvatarUrl
            avatarPreviewUri.value = null
            // Every other field is sent with its current state value, so the save submits the full
            // profile and not just the avatar. The saving flag is shared through isSaving.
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
                avatarUrl = uploadedAvatarUrl,
                carnumber = carnumber.value,
                xhsUrl = xhsUrl.value,
                xhsUserId = xhsUserId.value,
                douyinUrl = douyinUrl.value,
                douyinUserId = douyinUserId.value,
                feature = "avatar_camera",
                readIsSaving = { isSaving.value },
                writeIsSaving = { isSaving.value = it },
                refreshAction = {
                    // Reload the user and take the avatar stored in the session
                    refreshUserInfo(apiService)
                    val latestAvatar = UserSession.userInfo?.avatar ?: ""
                    if (latestAvatar.isNotBlank()) {
                        avatarUrl.value = appendAvatarCacheBuster(latestAvatar)
                    }
                },
                showError = { NotificationManager.showError("保存失败", it) }
            )
        } else {
            // The preview is cleared here too, so a failed upload leaves avatarUrl at its previous
            // value instead of the local capture.
            avatarPreviewUri.value = null
            logAvatarCamera("upload_empty_key", "source=camera")
            Log.w("ProfileEdit", "camera avatar upload returned empty key")
        }
    } catch (e: Exception) {
        logAvatarCamera("upload_exception", "source=camera error=${e.message}")
        // The exception is rethrown so the caller still sees the failure. The finally block runs
        // in either case.
        throw e
    } finally {
        // This cleanup runs after success, after an empty key and after an exception alike. The
        // log records whether delete actually removed the file.
        capturedFile.delete()
        logAvatarCamera(
            "camera_cleanup",
            "fileDeleted=${!capturedFile.exists()} path=${capturedFile.absolutePath}"
        )
    }
}
