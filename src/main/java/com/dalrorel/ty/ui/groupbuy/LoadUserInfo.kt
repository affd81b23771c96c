/*
 * Fetches the current user's info, saves it to UserSession, and writes the integral balance and
 * phone number into the two Compose states. Any exception, whether from the request or from
 * parsing and writing, ends the call silently.
 */
package com.dalrorel.ty.ui.groupbuy

import androidx.compose.runtime.MutableState

import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.data.api.ApiService

/**
 * 加载用户积分与手机号
 */
internal suspend fun loadUserInfo(
    apiService: ApiService,
    integralBalance: MutableState<Double>,
    phoneNumber: MutableState<String>
) {
    val response = try {
        apiService.getMyUserInfo()
    } catch (_: Exception) {
        // A failed request returns early, so the session and both states stay untouched.
        return
    }
    // 解析与写 UI 的异常同样忽略
    try {
        val userInfo = response.data
        // A response that is not successful or has null data changes nothing.
        if (response.isSuccess && userInfo != null) {
            UserSession.updateUserInfo(userInfo)
            // 积分按 /10.0 换算
            val balanceYuan = (userInfo.balance ?: 0) / 10.0
            setIntegralBalance(integralBalance, balanceYuan)
            // 接口手机号为空时保留已有展示
            setPhoneNumber(phoneNumber, userInfo.mobile ?: getPhoneNumber(phoneNumber))
        }
    } catch (_: Exception) {
    }
}
