/*
 * Supplies the DisposableEffect cleanup that runs when the login screen leaves composition.
 */
package com.dalrorel.ty.ui.auth

import androidx.compose.runtime.DisposableEffectResult
import com.dalrorel.ty.viewmodel.LoginViewModel

/**
 * A null view model makes dispose do nothing.
 */
private fun loginScreenDisposable(
    loginViewModel: LoginViewModel?,
) = object : DisposableEffectResult {
    override fun dispose() {
        loginViewModel?.currentActivity = null // 离开页面时只清除Activity引用，保留countdown和lastSentPhoneNumber
    }
}
