package com.dalrorel.ty.ui.auth

import androidx.compose.runtime.State
import com.dalrorel.ty.data.AIAvatarCoordinator
import com.dalrorel.ty.data.LoginCoordinator
import com.dalrorel.ty.data.UserSession

/**
 * Runs only once the logged-in state reads true; until then nothing is dismissed and no callback
 * fires.
 */
private fun loginBottomSheetLoginSuccess(
    isLoggedIn: State<Boolean>,
    onLoginSuccess: () -> Unit,
) {
    // Login success callback
    if (loginBottomSheetLoggedIn(isLoggedIn)) {
        val userInfo = UserSession.getUserInfo()
        if (AIAvatarCoordinator.shouldShowProfileSetup(userInfo)) {
            // Profile setup is requested before dismissing so the request is queued first.
            AIAvatarCoordinator.requestAfterLogin()
        }
        LoginCoordinator.dismiss()
        onLoginSuccess()
    }
}
