package com.dalrorel.ty.ui.profile

import com.dalrorel.ty.data.UserSession

/**
 * Changes only the name; the current avatar is resent unchanged, or empty if none.
 */
private suspend fun updateProfileAvatar(trimmed: String) {
    updateUserProfile(
        trimmed,
        UserSession.getUserInfo()?.avatar.orEmpty())
}
