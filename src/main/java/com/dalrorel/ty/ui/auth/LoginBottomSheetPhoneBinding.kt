package com.dalrorel.ty.ui.auth

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Only ever moves forward to PHONE_BINDING; clearing the flag never returns to an earlier step.
 */
private fun loginBottomSheetPhoneBinding(
    needPhoneBinding: State<Boolean>,
    currentStep: MutableState<LoginStep>,
) {
    // 当需要绑定手机号时，切换到绑定手机号界面
    if (loginBottomSheetNeedPhoneBinding(needPhoneBinding)) {
        loginBottomSheetSetStep(currentStep, LoginStep.PHONE_BINDING)
    }
}
