package com.dalrorel.ty.ui.profile

import androidx.compose.runtime.MutableState

import com.dalrorel.ty.data.AIAvatarCoordinator
import com.dalrorel.ty.data.AIAvatarEntryConfig

private suspend fun applyAvatarUpdate(
    targetAvatar: String,
    config: AIAvatarEntryConfig,
    onComplete: () -> Unit,
    isUpdating: MutableState<Boolean>,
    accountUname: MutableState<String>
) {
    // The flag is set around the update call only.
    isUpdating.value = true
    val success = updateUserProfile(accountUname.value, targetAvatar)
    isUpdating.value = false
    // On failure nothing is announced and onComplete is not called, so the user stays on this
    // screen.
    if (success) {
        AIAvatarCoordinator.notifyAvatarUpdated(targetAvatar)
        handleCompletion(
            uname = accountUname.value,
            avatar = targetAvatar,
            shouldShowSuccess = config.showRegisterSuccess,
            onComplete = onComplete
        )
    }
}
