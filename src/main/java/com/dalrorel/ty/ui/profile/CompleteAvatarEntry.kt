package com.dalrorel.ty.ui.profile

import androidx.compose.runtime.MutableState

import com.dalrorel.ty.data.AIAvatarEntryConfig
import com.dalrorel.ty.data.UserSession

private suspend fun completeAvatarEntry(
    onComplete: () -> Unit,
    config: AIAvatarEntryConfig,
    step: MutableState<AIAvatarStep>,
    accountUname: MutableState<String>
) {
    // Still on the username step means no account name was set, so treat it as a skip.
    if (step.value == AIAvatarStep.USERNAME) {
        handleSkip(onComplete)
        return
    }
    // Missing user info or avatar falls back to an empty string.
    val currentAvatar = UserSession.getUserInfo()?.avatar.orEmpty()
    handleCompletion(
        uname = accountUname.value,
        avatar = currentAvatar,
        shouldShowSuccess = config.showRegisterSuccess,
        onComplete = onComplete
    )
}
