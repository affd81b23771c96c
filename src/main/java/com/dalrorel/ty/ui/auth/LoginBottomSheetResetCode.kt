package com.dalrorel.ty.ui.auth

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.viewmodel.LoginViewModel

private fun loginBottomSheetResetCode(
    loginViewModel: LoginViewModel,
    code: MutableState<String>,
) {
    // Clear an entered code and restart the countdown
    if (loginBottomSheetCode(code).isNotEmpty()) {
        // An empty code skips both steps, so the countdown restarts only when a code was entered.
        loginBottomSheetSetCode(code, "")
        loginViewModel.resetCountdown()
    }
}
