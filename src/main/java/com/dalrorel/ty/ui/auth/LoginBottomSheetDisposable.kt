package com.dalrorel.ty.ui.auth

import androidx.compose.runtime.DisposableEffectResult
import com.dalrorel.ty.viewmodel.LoginViewModel

private fun loginBottomSheetDisposable(
    loginViewModel: LoginViewModel,
) = object : DisposableEffectResult {
    override fun dispose() {
        // Keeps countdown and lastSentPhoneNumber so returning does not resend early; only the
        // Activity reference is dropped.
        loginViewModel.currentActivity = null // 离开页面时只清除Activity引用，保留countdown和lastSentPhoneNumber
    }
}
