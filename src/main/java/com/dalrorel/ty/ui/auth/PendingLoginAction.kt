package com.dalrorel.ty.ui.auth

/**
 * Records which login method to resume: phone, WeChat or Douyin.
 */
private enum class PendingLoginAction {
    PHONE,
    WECHAT,
    DOUYIN,
}
